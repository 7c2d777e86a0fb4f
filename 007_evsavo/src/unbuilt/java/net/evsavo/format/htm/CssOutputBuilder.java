/*
 * Turns a parsed document into HTML with CSS. It emits one stylesheet of class rules built from
 * the document's styles, then writes HTML tags element by element, with inline styles holding only
 * what differs from those rules. writeStyleBlock decides whether the stylesheet goes inline, goes
 * to a separate CSS stream, or is only referenced; writeStyleSheet builds it and also fills
 * paraTypes. writePara and writeChar later consult paraTypes to emit h1–h9 instead of p or span,
 * so headings appear only if the stylesheet was built before the body is written. The write
 * methods share the base builder's state: the writer out, the tag stack that tags are closed from
 * by type code, lastPara (the paragraph still open) and charState (the character attributes
 * already in effect). Lists become nested ol/ul elements, opened and closed by comparing each
 * paragraph's list index and level with those of lastPara.
 */
package net.evsavo.format.htm;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.ListIterator;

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
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.DocumentWalker;
import net.evsavo.util.AssertException;
import net.evsavo.xmlreport.ProcessHtml;

import org.apache.commons.io.output.StringBuilderWriter;

/** Builds the Html document (HTML and CSS styles) into a stream.
 */

public class CssOutputBuilder extends BaseOutputBuilder {
    /** Default resolution of documents. */
    private int dpi = 96;

    private static final int[] levelCodes = {1, 5, 2};

    /** The criteria and matching HTML tags for doing headings and paragraphs. */
    private static class ParaType {
        /** The template style name for this tag or NULL if it is not used (i.e. h5). */
        String styleName;

        /** The HTML tag used for this style name. */
        HtmTag htmTag;

        /** The HTML tag name written out for this style name. */
        String tagName;

        /** Constructs a ParaType object.
         * @param styleName the template style name for this tag or NULL if it is not used (i.e. h5).
         * @param htmTag the HTML tag used for this style name.
         * @param tagName the HTML tag name written out for this style name.
         */
        ParaType(String styleName, HtmTag htmTag, String tagName) {
            // styleName is left assignable because writeStyleSheet fills it in after construction,
            // once the document's default and heading style names are known; until then every
            // entry's name is null and no paragraph matches it.
            this.styleName = styleName;
            this.htmTag = htmTag;
            this.tagName = tagName;
        }
    }

    /** Matches up the different the possible style names to HTML tags. The first is for simple paragraphs. The rest
     * are for headings and are in ascending order by the heading number (Heading 1, Heading 2, etc.). If the style
     * name is not used, it will be NULL (i.e. Heading 5 not used, the matching entry's style name will be NULL).
     */
    private ParaType paraTypes[] = {
            new ParaType(null, TAG_P, "p"),

            new ParaType(null, TAG_H1, "h1"),
            new ParaType(null, TAG_H2, "h2"),
            new ParaType(null, TAG_H3, "h3"),
            new ParaType(null, TAG_H4, "h4"),
            new ParaType(null, TAG_H5, "h5"),
            new ParaType(null, TAG_H6, "h6"),
            new ParaType(null, TAG_H7, "h7"),
            new ParaType(null, TAG_H8, "h8"),
            new ParaType(null, TAG_H9, "h9")};


    /** Constructs the class giving it the template, output file, and configuration.
     *
     * @param document the template to use for reference.
     * @param file the file the output is sent to.
     * @param process the way the documents are to be built.
     * @throws IOException if any IO error occurs.
     * @throws OutputLimitationException if the template document contains elements or features that are not
     *           supported for the desired output.
     */
    public CssOutputBuilder(Document document, OutputStream file, ProcessHtml process)
            throws IOException, OutputLimitationException, TinyException, TemplateParseException {
        super(document, file, process);
        // The process must not request CSS type 1; writeStyleBlock treats types 3 and 4 as
        // external stylesheets and every other type as an inline style block.
        AssertException._assert(process.getCssType() != 1);

        // The base constructor returns before this class's field initializers run, so paraTypes
        // and the other fields exist only after super(...) completes; calling initialize here
        // means any overridden method it reaches sees them already set.
        super.initialize();
    }


    /** Write out the styles header.
     *
     * @param bldr the StringBuilder used to build HTML output
     * @throws IOException if any IO error occurs.
     */
    @Override
    protected void writeStyleBlock(StringBuilder bldr)
            throws IOException {
        // For a fragment (fullHtml false) each style element carries the scoped attribute, and an
        // external sheet is pulled in with @import inside that element instead of with a link tag.
        String scoped = "";
        if (!fullHtml)
            scoped = " scoped";

        // With no document styles there are no class rules to write, so only the #container width
        // rule is emitted and writeStyleSheet never runs, which leaves every paraTypes name null.
        if (template.getDocument().getStyles().size() > 0) {
            switch (getProcess().getCssType()) {
                case 3:
                    // external stylesheet - generate it from the document
                    if (fullHtml)
                        bldr.append("<link rel=stylesheet type=\"text/css\" href=\"" + getProcess().getCssFilename() + "\">\r\n");
                    else
                        bldr.append("<style type=\"text/css\"" + scoped + ">\r\n@import url(\"" + getProcess().getCssFilename() + "\");\r\n</style>\r\n");
                    // The generated sheet goes to the process's separate CSS stream through a
                    // writer with the platform default charset, since none is given; it is flushed
                    // so all text reaches the stream but not closed, so the stream stays usable by
                    // its owner.
                    OutputStreamWriter buf = new OutputStreamWriter(getProcess().getCssStream());
                    writeStyleSheet(buf);
                    buf.flush();
                    break;
                case 4:
                    // external stylesheet - only referenced, not written
                    if (fullHtml)
                        bldr.append("<link rel=stylesheet type=\"text/css\" href=\"" + getProcess().getCssFilename() + "\">\r\n");
                    else
                        bldr.append("<style type=\"text/css\"" + scoped + ">\r\n@import url(\"" + getProcess().getCssFilename() + "\");\r\n</style>\r\n");
                    // writeStyleSheet is not called on this path, so no heading names are recorded
                    // in paraTypes and writePara and writeChar fall back to p and span tags with
                    // sN classes that the referenced sheet is expected to define.
                    break;
                default:
                    bldr.append("<style type=\"text/css\"" + scoped + ">\r\n");
                    // The sheet is written straight into the same StringBuilder through a Writer
                    // adapter, so the rules land between the opening style tag above and the
                    // closing one appended below.
                    writeStyleSheet(new StringBuilderWriter(bldr));
                    // The container width is the page width less the left and right margins, in
                    // twips, converted to pixels at the builder's resolution; for example 12240 −
                    // 1440 − 1440 = 9360 twips. The IMG.centered, IMG.left and IMG.right rules use
                    // the class names writePicture puts on img tags.
                    bldr.append("#container {\r\nwidth:"
                            + UnitConverter.twipsToPixels(template.getDocument().getPageProperties().getPageWidth().getValue() - template.getDocument().getPageProperties().getLeftMargin() - template.getDocument().getPageProperties().getRightMargin(), resolution)
                            + "px;\r\nmargin:0px auto;}\r\n"
                            + "IMG.centered{\r\n" +
                            "display: block;\r\n" +
                            "margin-left: auto;\r\n" +
                            "margin-right: auto }\r\n" +
                            "IMG.right{\r\n" +
                            "float:right;" +
                            "}\r\n" +
                            "IMG.left{\r\n" +
                            "float:left;" +
                            "}\r\n" +
                            "</style>\r\n");

                    break;
            }
        } else {
            bldr.append("<style type=\"text/css\"" + scoped + ">\r\n");
            // The same container width rule as the styled branch: page width minus both side
            // margins, converted from twips to pixels.
            bldr.append("#container {\r\nwidth:"
                    + UnitConverter.twipsToPixels(template.getDocument().getPageProperties().getPageWidth().getValue() - template.getDocument().getPageProperties().getLeftMargin() - template.getDocument().getPageProperties().getRightMargin(), resolution)
                    + "px;\r\nmargin:0px auto;}\r\n</style>\r\n");
        }
    }

    /**
     * Writes the headers and footers. When writing a full HTML document with headers and footers, the first
     *   page header is walked and written as well.
     * @param bldr the StringBuilder used to build HTML output
     * @throws IOException if any IO error occurs.
     * @throws OutputLimitationException if the template document contains elements or features that are not
     *           supported for the desired output.
     * @throws net.evsavo.env.xml.TinyException if an error occurs processing the XML.
     */
    @Override
    protected void writeHeaderFooter(StringBuilder bldr)
            throws IOException, OutputLimitationException, TinyException, TemplateParseException {
        // The base class writes its part first; a page header is then walked only for full pages
        // with headers and footers turned on.
        super.writeHeaderFooter(bldr);
        if (fullHtml && getProcess().getHeadersFooters()) {

            // Only the header at index 0 is used; with this builder handed to the walker, the
            // header body is written into the same output stream as the document body.
            PageHeader header = template.getDocument().getPageProperties().getHeader(0);
            DocumentWalker walker = new DocumentWalker(header.getBody(), this, null);
            walker.walk(true);
        }
    }

    /**
     * Writes out the attributes for the body tag (eg bg color).
     * @param bldr the StringBuilder used to build HTML output
     * @throws IOException if any IO error occurs.
     */
    @Override
    protected void writeBodyAttributes(StringBuilder bldr)
            throws IOException {
        // Only full pages get a body background. The color is resolved against the document theme
        // and its getValue text follows a '#', so that text is expected to be hex digits without
        // the sign.
        if (fullHtml && template.getDocument().getBackground() != null) {
            bldr.append(" style=\"background-color:#" + template.getDocument().getBackground().getColor(template.getDocument().getTheme()).getValue());
            bldr.append("\"");
        }
    }

    /** All the text and graphics is enclosed in a container div to force it around a specific width.
     *
     *  @param bldr the StringBuilder used to build HTML output
     * @throws IOException if any IO error occurs.
     */
    @Override
    protected void writeContainerStart(StringBuilder bldr)
            throws IOException {
        // The container div, whose width rule writeStyleBlock writes, is opened only for full
        // pages that keep the template's page width.
        if (fullHtml && getProcess().getUseTemplatePageWidth())
            bldr.append("<div id=\"container\">\r\n");
    }


    /** Writes the header for a new section.
     *  @param elem the item we are writing out.
     * @throws net.evsavo.env.OutputLimitationException If an error occurs.
     * @throws IOException if any IO error occurs.
     */
    @Override
    public void writeHeader(ElementHeader elem)
            throws IOException, OutputLimitationException {
        super.writeHeader(elem);
    }


    /** Writes the ending to a header for a new section.
     *  @param elem the item we are writing out.
     * @throws net.evsavo.env.OutputLimitationException If an error occurs.
     * @throws IOException if any IO error occurs.
     */
    @Override
    public void writeHeaderEnd(ElementHeaderEnd elem)
            throws IOException, OutputLimitationException {
        super.writeHeaderEnd(elem);
    }

    /** Write a style rule for the default paragraph style and for each style of the document (tables, headings and
     * paragraphs). Heading styles are also recorded in paraTypes so they can be written as h1, h2, etc.
     *  @param file the file to write to.
     * @throws IOException if any IO error occurs.
     */
    private void writeStyleSheet(Writer file)
            throws IOException {
        // The style at index 1 is taken as the default paragraph style. Its name goes into
        // paraTypes[0], and it supplies the bare p, span, li, ol and ul rules that apply to every
        // such element before any class rule.
        ParaStyle sty;
        sty = template.getDocument().getStyleByIndex(1);
        paraTypes[0].styleName = sty.getName();
        file.write(buildParaStyle(sty, new StringBuilder(), "p"));
        file.write(buildParaStyle(sty, new StringBuilder(), "span"));
        // li gets only the default style's paragraph margins, while ol and ul also get an inside
        // marker position and zero left margin and padding.
        file.write(buildListItemStyle(sty, new StringBuilder(), "li"));
        file.write(buildListStyle(sty, new StringBuilder(), "ol"));
        file.write(buildListStyle(sty, new StringBuilder(), "ul"));

        String name = null;
        // Each remaining style yields rules keyed by its numeric id as class sN. writePara,
        // writeChar, writeListItem and writeTableStart put the same class names on their tags.
        for (Iterator iter = template.getDocument().getStyles().iterator(); iter.hasNext(); ) {
            sty = (ParaStyle) iter.next();
            // Styles with id 0 are skipped here.
            if (sty.getId() == 0)
                continue; // don't process the default style again
            // Type 3 styles are treated as table styles; buildTableStyle, buildTableRowStyle and
            // buildTableCellStyle cast to TableStyle, so a type 3 style of another class would
            // throw ClassCastException.
            switch (sty.getType()) {
                case 3:
                    // Table, row and cell rules use the selectors table.sN, tr.sN and td.sN. The
                    // conditional parts (bands, first and last rows and columns, corners, whole
                    // table) follow as separate rules that also need class sN on the table.
                    file.write(buildTableStyle(sty, new StringBuilder(), "table.s" + Integer.toString(sty.getId())));
                    file.write(buildTableRowStyle(sty, new StringBuilder(), "tr.s" + Integer.toString(sty.getId())));
                    file.write(buildTableCellStyle(sty, new StringBuilder(), "td.s" + Integer.toString(sty.getId())));
                    if (sty instanceof TableStyle) {
                        if (((TableStyle)sty).getConditionalStyles() != null) {
                            file.write(buildTableStylesBlocks(((TableStyle)sty).getConditionalStyles(), new StringBuilder(), "s" + Integer.toString(sty.getId())));
                        }
                    }
                    break;
                default:
                    name = null;
                    // Heading styles are recognized by the prefix 'heading ' and a number after
                    // it. 'heading 2' parses to 2, sets name to h2 and stores a lowercased form of
                    // the style name in paraTypes[2], so paragraphs and characters of that style
                    // are later written inside h2 tags.
                    if (sty.getName().startsWith("heading ")) {
                        int num;
                        try {
                            num = Integer.parseInt(sty.getName().substring(8));
                        } catch (NumberFormatException ex) {
                            // A non-numeric suffix, such as 'heading x', ends up as −1 and fails
                            // the range check below, so no paraTypes entry is changed.
                            num = -1;
                        }

                        // Only 1 to 9 have a slot in paraTypes; slot 0 belongs to ordinary
                        // paragraphs and is filled from the default style above.
                        if (0 < num && num < 10) {
                            name = 'h' + Integer.toString(num);
                            paraTypes[num].styleName = EvsavoWrapper.replace(sty.getName().toLowerCase(), " ", "");
                        }

                        // A heading gets two rules: margins and indent on the hN block, and
                        // character formatting on everything inside it through the 'hN *'
                        // selector, which reaches the spans writeChar opens within the heading.
                        file.write(buildHeadingBlockStyle(sty, new StringBuilder(), name));
                        file.write(buildHeadingTextStyle(sty, new StringBuilder(), name + " *"));
                    } else {
                        // non tables and non headings become paras
                        name = "p.s" + Integer.toString(sty.getId());
                        file.write(buildParaStyle(sty, new StringBuilder(), name));

                        name = "span.s" + Integer.toString(sty.getId());
                        file.write(buildParaStyle(sty, new StringBuilder(), name));
                    }
            }
        }
    }

     private String buildListStyle(ParaStyle sty, StringBuilder styleBuf, String identifier) {
        boolean lineBreaks = true;
        String br = " ";
        if (lineBreaks)
            br = "\n";

        // The list rule places markers inside the box with no left margin or padding of its own.
        // writeParaMargins then adds the default style's vertical margins, right margin, borders,
        // shading and alignment, writing every value because no state is passed.
        styleBuf.append(identifier).append(" {").append(br);
        styleBuf.append("list-style-position:inside;").append(br);
        styleBuf.append("margin-left:").append("0;").append(br);
        styleBuf.append("padding-left:").append("0;").append(br);

        writeParaMargins(sty.getParaProps(), null, styleBuf, lineBreaks);
        writeParaLayout(sty.getParaProps(), styleBuf, lineBreaks);
        styleBuf.append("}\n");
        return styleBuf.toString();
    }


    private void writeParaLayout(ElementParaProps paraProps, StringBuilder styleBuf, boolean lineBreaks) {
        String br = " ";
        if (lineBreaks)
            br = "\n";
    }

    /** Determines the list style type and writes the rule. */
    private void writeListBullet(ElementPara para, ParaSubList sublist, StringBuilder styleBuf, boolean ordered, boolean lineBreaks) {
        String br = " ";
        if (lineBreaks)
            br = "\n";
        // bulletType stays empty when an ordered list's number format type has no mapping below;
        // then no list-style-type is written and the browser's default marker applies.
        String bulletType = "";
        if (ordered) {
            // Number format types 2 to 8 map onto CSS list-style-type keywords; for example type 5
            // gives lower-roman and type 6 gives none.
            switch (sublist.getNumberFormat().getType()) {
                case 2:
                    bulletType = "decimal";
                    break;
                case 3:
                    bulletType = "decimal-leading-zero";
                    break;
                case 4:
                    bulletType = "lower-alpha";
                    break;
                case 5:
                    bulletType = "lower-roman";
                    break;
                case 6:
                    bulletType = "none";
                    break;
                case 7:
                    bulletType = "upper-alpha";
                    break;
                case 8:
                    bulletType = "upper-roman";
                    break;
                default:
                    break;
            }
        } else {
            // Unordered lists choose the marker from the first character of the bullet text: empty
            // text gives none, 'o' gives circle, the character in the second case gives square,
            // and any other character gives disc.
            if (sublist.getBulletText(false).isEmpty())
                bulletType = "none";
            else
                switch (sublist.getBulletText(false).charAt(0)) {
                    case 'o':
                        bulletType = "circle";
                        break;

                    case '\uf0a7':
                        bulletType = "square";
                        break;
                    default:
                        bulletType = "disc";
                        break;
                }
        }
        if (!bulletType.isEmpty())
            styleBuf.append("list-style-type:").append(bulletType).append(";").append(br);

        writeParaLayout(para.getParaProps(), styleBuf, lineBreaks);
    }

    private String buildListItemStyle(ParaStyle sty, StringBuilder styleBuf, String identifier) {
        boolean lineBreaks = true;
        String br = " ";
        if (lineBreaks)
            br = "\n";

        // The li rule carries only the default style's paragraph margins; the marker type comes
        // from the inline style that writePara puts on the enclosing ol or ul tag.
        styleBuf.append(identifier).append(" {").append(br);
        writeParaMargins(sty.getParaProps(), null, styleBuf, lineBreaks);
        styleBuf.append("}").append(br);
        return styleBuf.toString();
    }

    private void writeListItemMargin(ElementPara para, ElementPara state, ParaSubList sublist, StringBuilder styleBuf, boolean lineBreaks) {
        String br = " ";
        if (lineBreaks)
            br = "\n";

        // Margins are compared with state, which writePara builds from the default style plus the
        // sublist's left indent, so only values this paragraph changes appear in the item's inline
        // style.
        writeParaMargins(para.getParaProps(), state.getParaProps(), styleBuf, lineBreaks);

        // Markers go outside here, overriding the inside position of the ol/ul rule. The left
        // margin sits halfway between the first-line and left indents: left 720 and first 360 give
        // 360 + (720 − 360) / 2 = 540 twips.
        styleBuf.append("list-style-position: outside;");
        Integer srcLeftIndentProp;
        int srcFirstIndentProp;
        // The left indent is an Integer unboxed just below, so a list paragraph must carry one; a
        // null value would throw NullPointerException.
        srcLeftIndentProp = para.getParaProps().getIndent().getLeftIndent();
        srcFirstIndentProp = para.getParaProps().getIndent().getFirstLine();
        int srcLeftIndent = srcLeftIndentProp;
        int srcFirstIndent = srcFirstIndentProp;
        styleBuf.append("margin-left:").append(UnitConverter.twipsToPointString(srcFirstIndent + (srcLeftIndent - srcFirstIndent) / 2)).append(";").append(br);
    }

    private void writeListPadding(ElementPara para, ParaSubList sublist, StringBuilder styleBuf, boolean lineBreaks) {
        String br = " ";
        if (lineBreaks)
            br = "\n";

        int firstIndent = para.getParaProps().getIndent().getFirstLine();
        sublist.getTabs().findTab(firstIndent).getPosition();
        // The lispan span always gets padding-left 0, so its text starts right at the list item's
        // content edge.
        styleBuf.append("padding-left:").append("0;").append(br);
    }

    /** Builds a style for a basic paragraph. */
    private String buildParaStyle(ParaStyle sty, StringBuilder styleBuf, String identifier) {
        boolean lineBreaks = true;
        String br = " ";
        if (lineBreaks)
            br = "\n";

        // Character formatting and paragraph layout share one rule. writeTextIndent, called
        // without a state, writes every margin, the alignment and the text indent.
        styleBuf.append(identifier).append(" {").append(br);
        writeCharDecorations(sty.getCharProps(), styleBuf, lineBreaks);
        writeTextIndent(sty.getParaProps(), null, styleBuf, lineBreaks);
        styleBuf.append("}").append(br);
        return styleBuf.toString();
    }


    /** Builds the paragraph style for a heading element (i.e. h1, h2, h3). */
    private String buildHeadingBlockStyle(ParaStyle sty, StringBuilder styleBuf, String identifier) {
        boolean lineBreaks = true;
        String br = " ";
        if (lineBreaks)
            br = "\n";

        styleBuf.append(identifier).append(" {").append(br);
        // Unlike buildParaStyle, no character properties go into this block rule;
        // buildHeadingTextStyle writes them to the 'hN *' rule instead.
        writeTextIndent(sty.getParaProps(), null, styleBuf, lineBreaks);
        styleBuf.append("}").append(br);
        return styleBuf.toString();
    }

    /** Builds the character style for the text within a heading element (i.e. h1 *, h2 *). */
    private String buildHeadingTextStyle(ParaStyle sty, StringBuilder styleBuf, String identifier) {
        boolean lineBreaks = true;
        String br = " ";
        if (lineBreaks)
            br = "\n";

        styleBuf.append(identifier).append(" {").append(br);
        // Only character decorations go here, so the heading's font, weight and color reach every
        // element nested in the heading.
        writeCharDecorations(sty.getCharProps(), styleBuf, lineBreaks);
        styleBuf.append("}").append(br);
        return styleBuf.toString();
    }

    /** This writes out the text indent specification (and the margins). */
    private void writeTextIndent(ElementParaProps paraProps, ElementParaProps stateProps, StringBuilder styleBuf, boolean lineBreaks) {
        String br = " ";
        if (lineBreaks)
            br = "\n";

        // Margins, borders, shading and alignment come first through writeParaMargins, using the
        // same state, so one call covers the full paragraph layout.
        writeParaMargins(paraProps, stateProps, styleBuf, lineBreaks);

        boolean write = true;
        int left, first, paraIndent;
        // Indents are in twips, and a null left or first indent counts as 0.
        left = paraProps.getIndent().getLeftIndent() != null ? paraProps.getIndent().getLeftIndent().intValue() : 0;
        first = paraProps.getIndent().getFirstIndent() != null ? paraProps.getIndent().getFirstIndent().intValue() : 0;
        // paraIndent is the first-line offset relative to the left indent: left 720 and first 360
        // give −360.
        paraIndent = first - left;

        // With a state (the paragraph's style), the text indent is written only when this
        // paragraph's relative indent differs from the style's, since the class rule already
        // supplies the style's value.
        if (stateProps != null) {
            write = false;
            int statLeft, stateFirst, stateIndent;
            statLeft = stateProps.getIndent().getLeftIndent() != null ? stateProps.getIndent().getLeftIndent().intValue() : 0;
            stateFirst = stateProps.getIndent().getFirstIndent() != null ? stateProps.getIndent().getFirstIndent().intValue() : 0;
            stateIndent = stateFirst - statLeft;

            if (stateIndent != paraIndent)
                write = true;
        }

        // an indent equal to the left indent is not written as a text indent
        if (Math.abs(paraIndent) == left && paraProps.getIndent().getHanging() == null) {
            // For example left 720 and first 0 give −720, whose size equals the left indent; with
            // no hanging indent set, the value becomes 0.
            paraIndent = 0;
        }

        // The check on write comes after the reset, so a paragraph whose relative indent differs
        // from its style still gets an explicit text-indent of 0 when the reset applied, replacing
        // the class rule's value inline.
        if (write)
            styleBuf.append("text-indent:").append(UnitConverter.twipsToPointString(paraIndent)).append(";").append(br);

    }

    private void writeParaMargins(ElementParaProps paraProps, ElementParaProps stateProps, StringBuilder styleBuf, boolean lineBreaks) {
        String br = " ";
        if (lineBreaks)
            br = "\n";

        // Paragraphs with no spacing get zero top and bottom margins whether or not a state is
        // given, so they appear even when the style already has them.
        if (paraProps.isNoSpacing()) {
            styleBuf.append("margin-top:0;").append(br)
                    .append("margin-bottom:0;").append(br);
        } else {
            // Because && binds tighter than ||, each test reads as (state present and value
            // differs) or no state. Spacing is written as an absolute value, so −240 twips becomes
            // a 240-twip margin.
            if (stateProps != null && paraProps.getSpacing().getSpaceBefore().intValue() != stateProps.getSpacing().getSpaceBefore().intValue() || stateProps == null)
                styleBuf.append("margin-top:").append(UnitConverter.twipsToPointString(Math.abs(paraProps.getSpacing().getSpaceBefore().intValue()))).append(";").append(br);
            if (stateProps != null && paraProps.getSpacing().getSpaceAfter().intValue() != stateProps.getSpacing().getSpaceAfter().intValue() || stateProps == null)
                styleBuf.append("margin-bottom:").append(UnitConverter.twipsToPointString(Math.abs(paraProps.getSpacing().getSpaceAfter().intValue()))).append(";").append(br);
        }
        // The right indent is written as margin-right under the same rule; its Integer is unboxed,
        // so it must be set on both the paragraph and the state.
        if (stateProps != null && paraProps.getIndent().getRightIndent().intValue() != stateProps.getIndent().getRightIndent().intValue() || stateProps == null)
            styleBuf.append("margin-right:").append(UnitConverter.twipsToPointString(paraProps.getIndent().getRightIndent().intValue())).append(";").append(br);
        // Borders follow the same compare-with-state rule through writeBorderDiff, which accepts
        // paragraph properties as IBorderProps.
        writeBorderDiff(paraProps, stateProps, styleBuf, lineBreaks);

        // Shading is compared by fill color when a state exists. Without a state it is written
        // only if the paragraph sets shading explicitly, so the stylesheet rules leave inherited
        // shading out. The color written is the one resolved through the theme.
        if (stateProps != null && !paraProps.getShading().getFillColor().equals(stateProps.getShading().getFillColor()) || stateProps == null && paraProps.getExplicitShading() != null)
            styleBuf.append("background: #").append(paraProps.getShading().getColor(template.getDocument().getTheme()).getValue()).append(";").append(br);

        // Alignment type codes map to text-align: '*' and 'l' give left, 'c' center, 'd' and 'j'
        // justify, 'r' right; any other code writes nothing.
        if (stateProps != null && paraProps.getAlignment() != stateProps.getAlignment() || stateProps == null) {
            switch (paraProps.getAlignment().getType()) {
                case '*':
                case 'l':
                    styleBuf.append("text-align:left;").append(br);
                    break;
                case 'c':
                    styleBuf.append("text-align:center;").append(br);
                    break;
                case 'd':
                case 'j':
                    styleBuf.append("text-align:justify;").append(br);
                    break;
                case 'r':
                    styleBuf.append("text-align:right;").append(br);
                    break;
                default:
                    break;
            }
        }
    }

    private String buildTableStyle(ParaStyle sty, StringBuilder styleBuf, String identifier) {
        boolean lineBreaks = true;
        String br = " ";
        if (lineBreaks)
            br = "\n";

        styleBuf.append(identifier).append(" {").append(br);
        // Only the table-level properties of the style go into this rule; row and cell properties
        // get their own tr.sN and td.sN rules.
        writeTableProps(((TableStyle) sty).getTableProps(), styleBuf, lineBreaks);
        styleBuf.append("}").append(br);
        return styleBuf.toString();
    }


    /** Writes the style properties for a table element.
     * @param tableProps the properties of the table.
     */
    private void writeTableProps(ElementTableProps tableProps, StringBuilder styleBuf, boolean lineBreaks) {
        String br = " ";
        if (lineBreaks)
            br = "\n";

        // A preferred width is used only when positive. Unit 'd' writes the table's actual width
        // in pixels, and unit 'p' divides the amount by 50, so 5000 becomes 100% and 2525 becomes
        // 50%, the fraction dropped by integer division.
        if (tableProps.getPreferredWidth().getAmount().intValue() > 0) {
            if (tableProps.getPreferredWidth().getUnit().charValue() == 'd')
                styleBuf.append("width:").append(UnitConverter.twipsToPixels(tableProps.getWidth(), resolution)).append("px;").append(br);
            else if (tableProps.getPreferredWidth().getUnit().charValue() == 'p')
                // percentages are stored in fiftieths of a percent
                styleBuf.append("width:").append(tableProps.getPreferredWidth().getAmount().intValue() / 50).append("%;").append(br);
        }
        // Table shading becomes the table background, resolved through the document theme.
        if (tableProps.getShading() != null)
            styleBuf.append("background-color:#").append(tableProps.getShading().getColor(template.getDocument().getTheme()).getValue()).append(";").append(br);
        // A nonzero left indent shifts the whole table by that many twips, written as margin-left.
        if (tableProps.getLeftIndent() != 0)
            styleBuf.append("margin-left:").append(UnitConverter.twipsToPointString(tableProps.getLeftIndent())).append(";").append(br);

        if (tableProps.getCellSpacing() == 0) {
            // spacing 0 means collapse the borders
            if (tableProps.getCellSpacing() == 0) {
                styleBuf.append("border-collapse:collapse;").append(br);
            } else {
                styleBuf.append("border-collapse:separate;").append(br);
                styleBuf.append("border-spacing:").append(UnitConverter.twipsToPointString(tableProps.getCellSpacing())).append(";").append(br);
            }
        }

        // All four table borders are written, as one border shorthand when they match, because
        // writeBorders compares against no state.
        writeBorders(tableProps, styleBuf, lineBreaks);
    }

    private String buildTableRowStyle(ParaStyle sty, StringBuilder styleBuf, String identifier) {
        boolean lineBreaks = true;
        String br = " ";
        if (lineBreaks)
            br = "\n";

        styleBuf.append(identifier).append(" {").append(br);
        writeRowProps(((TableStyle) sty).getRowProps(), styleBuf, lineBreaks);
        styleBuf.append("}").append(br);
        return styleBuf.toString();
    }

    /** Writes the style properties for a table row element.  */
    private void writeRowProps(ElementRowProps rowProps, StringBuilder styleBuf, boolean lineBreaks) {
        String br = " ";
        if (lineBreaks)
            br = "\n";
    }

    /** Builds a rule for the cells of the given table style. */
    private String buildTableCellStyle(ParaStyle sty, StringBuilder styleBuf, String identifier) {
        boolean lineBreaks = true;
        String br = " ";
        if (lineBreaks)
            br = "\n";

        styleBuf.append(identifier).append(" {").append(br);
        // The cell rule holds the style's cell properties; currentRow is consulted for the height,
        // so the result depends on whether a row is being written.
        writeCellProps(((TableStyle) sty).getCellProps(), styleBuf, lineBreaks);
        styleBuf.append("}").append(br);
        return styleBuf.toString();
    }

    /** Writes the style properties for a table cell element. */
    private void writeCellProps(ElementCellProps cellProps, StringBuilder styleBuf, boolean lineBreaks) {
        String br = " ";
        if (lineBreaks)
            br = "\n";
        // Percent widths use the same division by 50 as tables. A fixed width with unit 'd' is
        // written only when positive, with the left and right cell margins taken off because CSS
        // width excludes padding: 2000 − 108 − 108 = 1784 twips.
        if (cellProps.getPreferredWidth().getUnit().charValue() == 'p')
            // percentages are stored in fiftieths of a percent
            styleBuf.append("width:").append(cellProps.getPreferredWidth().getAmount().intValue() / 50).append("%;").append(br);
        else if (cellProps.getPreferredWidth().getUnit().charValue() == 'd' && cellProps.getWidth() > 0)
            styleBuf.append("width:").append(UnitConverter.twipsToPointString(cellProps.getWidth() - cellProps.getMargins().getLeft() - cellProps.getMargins().getRight())).append(";").append(br);
        // Height is the current row's height minus the top and bottom cell margins; when no row is
        // current, no height is written.
        if (currentRow != null)
            styleBuf.append("height:").append(UnitConverter.twipsToPointString(currentRow.getRowProps().getHeight() - cellProps.getMargins().getTop() - cellProps.getMargins().getBottom())).append(";").append(br);
        writeBorders(cellProps, styleBuf, lineBreaks);

        // A nonzero rotation is written three times, unprefixed and with the -ms- and -webkit-
        // prefixes, so browsers that only know a prefixed transform still rotate the cell.
        if (cellProps.getTextRotation().getAngle() != 0) {
            int angle = cellProps.getTextRotation().getAngle();
            String transform = "transform:rotate(" + angle + "deg);" + br;
            styleBuf.append(transform);
            styleBuf.append("-ms-").append(transform);
            styleBuf.append("-webkit-").append(transform);
        }

        // Equal margins on all four sides collapse to a single padding shorthand, omitted when
        // zero. Otherwise each side is written separately, and writePadding drops the zero ones.
        if (cellProps.getMargins().getLeft() == cellProps.getMargins().getTop() && cellProps.getMargins().getLeft() == cellProps.getMargins().getRight() && cellProps.getMargins().getLeft() == cellProps.getMargins().getBottom()) {
            if (cellProps.getMargins().getLeft() != 0)
                writePadding(styleBuf, "padding:", cellProps.getMargins().getLeft(), br);
        } else {
            writePadding(styleBuf, "padding-left:", cellProps.getMargins().getLeft(), br);
            writePadding(styleBuf, "padding-top:", cellProps.getMargins().getTop(), br);
            writePadding(styleBuf, "padding-right:", cellProps.getMargins().getRight(), br);
            writePadding(styleBuf, "padding-bottom:", cellProps.getMargins().getBottom(), br);
        }
        // vertical-align is always written: 'b' gives bottom, 'c' middle, and any other code top.
        styleBuf.append("vertical-align:");
        switch (cellProps.getVerticalAlignment().getType()) {
            case 'b':
                styleBuf.append("bottom;").append(br);
                break;
            case 'c':
                styleBuf.append("middle;").append(br);
                break;
            default:
                styleBuf.append("top;").append(br);
                break;
        }
        // Unknown horizontal codes write no text-align, so the cell takes whatever alignment it
        // inherits.
        switch (cellProps.getHorizontalAlignment().getType()) {
            case 'c':
                styleBuf.append("text-align:center;").append(br);
                break;
            case 'j':
                styleBuf.append("text-align:justify;").append(br);
                break;
            case 'l':
                styleBuf.append("text-align:left;").append(br);
                break;
            case 'r':
                styleBuf.append("text-align:right;").append(br);
                break;
            default:
        }
        // Cell shading is written only when it is set, not automatic, and the cell has contents.
        // The first character of the contents is passed to resolveColor, so a cell with no
        // contents gets no background from this rule.
        if (cellProps.getShading() != null && cellProps.getShading().isAuto() == false && cellProps.getContents() != null) {
            ElementChar firstChar = Element.getFirstChar(cellProps.getContents());
            styleBuf.append("background-color: #").append(cellProps.getShading().resolveColor(template.getDocument().getTheme(), firstChar).getValue()).append(";").append(br);
        }
    }

    private String buildTableStylesBlocks(TableStyles styles, StringBuilder styleBuf, String styleId) {
        boolean lineBreaks = true;
        String br = " ";
        if (lineBreaks)
            br = "\n";

        // Each conditional part the table style defines becomes one rule. Its selector needs both
        // the sN class and a flag class such as band1Horz, which writeTableStart adds only when
        // the table turns that part on.
        if (styles.getBand1Horz() != null) {
            String selectorBase = "table." + styleId + ".band1Horz>tbody>tr:nth-child(";
            StringBuilder selector = new StringBuilder();
            // Horizontal bands select rows with nth-child. With a band size of 1, band 1 is the
            // even rows; with size 2 the step is 4 and band 1 becomes 4n+1 and 4n+2, joined by
            // commas into one selector list.
            if (styles.getRowBandSize() == 1) {
                selector.append(selectorBase + "even)");
            } else {
                int step = 2 * styles.getRowBandSize();
                for (int index = 1; index <= styles.getRowBandSize(); index++) {
                    selector.append(selectorBase).append(step).append("n+").append(index).append(")");
                    if (index < styles.getRowBandSize()) selector.append(",").append(br);
                }
            }
            writeTableStyleRule(styles.getBand1Horz(), styleBuf, selector.toString(), true);
        }

        if (styles.getBand2Horz() != null) {
            String selectorBase = "table." + styleId + ".band2Horz>tbody>tr:nth-child(";
            StringBuilder selector = new StringBuilder();
            // Band 2 takes the other half of each cycle: the odd rows for size 1, and for size 2
            // indexes 3 and 4, giving 4n+3 and 4n+4.
            if (styles.getRowBandSize() == 1) {
                selector.append(selectorBase + "odd)");
            } else {
                int step = 2 * styles.getRowBandSize();
                for (int index = 1 + styles.getRowBandSize(); index <= styles.getRowBandSize() * 2; index++) {
                    selector.append(selectorBase).append(step).append("n+").append(index).append(")");
                    if (index < styles.getRowBandSize() * 2) selector.append(",").append(br);
                }
            }
            writeTableStyleRule(styles.getBand2Horz(), styleBuf, selector.toString(), true);
        }

        // Vertical bands apply the same arithmetic to cells within each row, using the column band
        // size instead of the row band size.
        if (styles.getBand1Vert() != null) {
            String selectorBase = "table." + styleId + ".band1Vert>tbody>tr>td:nth-child(";
            StringBuilder selector = new StringBuilder();
            if (styles.getColBandSize() == 1) {
                selector.append(selectorBase + "even)");
            } else {
                int step = 2 * styles.getColBandSize();
                for (int index = 1; index <= styles.getColBandSize(); index++) {
                    selector.append(selectorBase).append(step).append("n+").append(index).append(")");
                    if (index < styles.getColBandSize()) selector.append(",").append(br);
                }
            }
            writeTableStyleRule(styles.getBand1Vert(), styleBuf, selector.toString(), true);
        }

        if (styles.getBand2Vert() != null) {
            String selectorBase = "table." + styleId + ".band2Vert>tbody>tr>td:nth-child(";
            StringBuilder selector = new StringBuilder();
            if (styles.getColBandSize() == 1) {
                selector.append(selectorBase + "odd)");
            } else {
                int step = 2 * styles.getColBandSize();
                for (int index = 1 + styles.getColBandSize(); index <= styles.getColBandSize() * 2; index++) {
                    selector.append(selectorBase).append(step).append("n+").append(index).append(")");
                    if (index < styles.getColBandSize() * 2) selector.append(",").append(br);
                }
            }
            writeTableStyleRule(styles.getBand2Vert(), styleBuf, selector.toString(), true);
        }

        // First and last columns select the first or last cell of every row; first and last rows
        // select every cell of the first or last row.
        if (styles.getFirstCol() != null) {
            String selectorBase = "table." + styleId + ".firstCol>tbody>tr>td:first-child";
            writeTableStyleRule(styles.getFirstCol(), styleBuf, selectorBase, true);
        }

        if (styles.getLastCol() != null) {
            String selectorBase = "table." + styleId + ".lastCol>tbody>tr>td:last-child";
            writeTableStyleRule(styles.getLastCol(), styleBuf, selectorBase, true);
        }

        if (styles.getFirstRow() != null) {
            String selectorBase = "table." + styleId + ".firstRow>tbody>tr:first-child>td";
            writeTableStyleRule(styles.getFirstRow(), styleBuf, selectorBase, true);
        }

        if (styles.getLastRow() != null) {
            String selectorBase = "table." + styleId + ".lastRow>tbody>tr:last-child>td";
            writeTableStyleRule(styles.getLastRow(), styleBuf, selectorBase, true);
        }

        // Corner cells combine a row position and a column position; for example neCell is the
        // last cell of the first row.
        if (styles.getNeCell() != null) {
            String selectorBase = "table." + styleId + ".neCell>tbody>tr:first-child>td:last-child";
            writeTableStyleRule(styles.getNeCell(), styleBuf, selectorBase, true);
        }

        if (styles.getNwCell() != null) {
            String selectorBase = "table." + styleId + ".nwCell>tbody>tr:first-child>td:first-child";
            writeTableStyleRule(styles.getNwCell(), styleBuf, selectorBase, true);
        }

        if (styles.getSeCell() != null) {
            String selectorBase = "table." + styleId + ".seCell>tbody>tr:last-child>td:last-child";
            writeTableStyleRule(styles.getSeCell(), styleBuf, selectorBase, true);
        }

        if (styles.getSwCell() != null) {
            String selectorBase = "table." + styleId + ".swCell>tbody>tr:last-child>td:first-child";
            writeTableStyleRule(styles.getSwCell(), styleBuf, selectorBase, true);
        }

        // The whole-table rule is emitted last and targets every cell of the table.
        if (styles.getWholeTable() != null) {
            String selectorBase = "table." + styleId + ".wholeTable>tbody>tr>td";
            writeTableStyleRule(styles.getWholeTable(), styleBuf, selectorBase, true);
        }
        // Every rule was appended to the same styleBuf, so the returned text holds all of them in
        // the order above.
        return styleBuf.toString();
    }


    private void writeTableStyleRule(TableStyle sty, StringBuilder styleBuf, String selector, boolean lineBreaks) {
        String br = " ";
        if (lineBreaks)
            br = "\n";

        styleBuf.append(selector).append(" {").append(br);
        // Shading becomes the background of the matching cells, resolved through the document
        // theme.
        if (sty.getShading() != null) {

            styleBuf.append("background-color:#").append(sty.getShading().getColor(template.getDocument().getTheme()).getValue()).append(";").append(br);
        }
        // Borders and character formatting follow; text-align is added only when the conditional
        // style sets an alignment explicitly.
        writeBorders(sty, styleBuf, lineBreaks);
        writeCharDecorations(sty.getCharProps(), styleBuf, lineBreaks);
        if (sty.getParaProps().getExplicitAlignment() != null) {
            styleBuf.append("text-align: ").append(sty.getParaProps().getAlignment().getCssValue()).append(";").append(br);
        }
        styleBuf.append("}").append(br);
        // Alignment is repeated in a second rule for p and li inside the matching cells. The bare
        // p and li rules from writeStyleSheet set their own text-align, which would otherwise
        // override the value the cells pass down.
        String textSelector = selector + " p," + selector + " li";
        writeTableTextRule(sty, styleBuf, textSelector, true);
    }

    private void writeTableTextRule(TableStyle sty, StringBuilder styleBuf, String selector, boolean lineBreaks) {
        String br = " ";
        if (lineBreaks)
            br = "\n";

        // When the style has no explicit alignment, this rule is written with an empty body.
        styleBuf.append(selector).append(" {").append(br);
        if (sty.getParaProps().getExplicitAlignment() != null) {
            styleBuf.append("text-align: ").append(sty.getParaProps().getAlignment().getCssValue()).append(";").append(br);
        }
        styleBuf.append("}").append(br);
    }

    private void writeCharDecorations(ElementChar chr, StringBuilder styleBuf, boolean lineBreaks) {
        String br = " ";
        if (lineBreaks)
            br = "\n";

        // Font family, size and color come from writeFontStyle; each later property is written
        // only when the character sets it.
        writeFontStyle(chr, styleBuf, lineBreaks);
        if (chr.isBold())
            styleBuf.append("font-weight:bold;").append(br);
        if (chr.isItalic())
            styleBuf.append("font-style:italic;").append(br);


        // Underline and strike are gathered first so they share one text-decoration value, such as
        // 'underline line-through '. Two separate declarations would let the second replace the
        // first.
        StringBuilder txtDec = new StringBuilder();
        if (chr.getUnderline() != null && chr.getUnderline().getType() != 0)
            txtDec.append("underline ");

        if (chr.getStrike() != null && chr.getStrike().intValue() != 0)
            txtDec.append("line-through ");

        if (txtDec.length() > 0)
            styleBuf.append("text-decoration:").append(txtDec.toString()).append(";").append(br);
        // Character shading is resolved through the theme with no reference character.
        if (chr.getShading() != null)
            styleBuf.append("background-color:#").append(chr.getShading().resolveColor(template.getDocument().getTheme(), null).getValue()).append(";").append(br);
        if (chr.isSmallCaps())
            styleBuf.append("font-variant:small-caps;").append(br);
        if (chr.isAllCaps())
            styleBuf.append("text-transform:uppercase;").append(br);
        if (chr.getSpacing() != null)
            styleBuf.append("letter-spacing:").append(UnitConverter.twipsToPointString(chr.getSpacing().intValue())).append(";").append(br);
        // The offset is multiplied by 10 before the twips conversion, the same scaling
        // writeCharFont applies to the font size.
        if (chr.getOffset() != null)
            styleBuf.append("vertical-align:").append(UnitConverter.twipsToPointString(chr.getOffset().intValue() * 10)).append(";").append(br);
    }

     /** Add the specified font attributes to the given style object.
     *  @param chr the character to get the attributes from.
     *  @param lineBreaks if true, we put line feeds between style sections to make them easier to read by humans.
     *  @param skipStyles bit flags of the attributes not to write: 1 font family, 2 font size, 4 color.
     */
    @Override
    protected void writeCharFont(ElementChar chr, StringBuilder styleBuf, boolean lineBreaks, int skipStyles) {
        String br = " ";
        if (lineBreaks)
            br = "\n";

        // For example skipStyles 6 skips size (2) and color (4), so only font-family is written; 0
        // writes all three.
        if ((skipStyles & 1) == 0)
            styleBuf.append("font-family:").append(chr.getFontName()).append(";").append(br);

        if ((skipStyles & 2) == 0)
            styleBuf.append("font-size:").append(UnitConverter.twipsToPointString(chr.getFontSize() * 10)).append(";").append(br);

        if ((skipStyles & 4) == 0)
            styleBuf.append("color:#").append(chr.getColor().getValue()).append(";").append(br);
    }


    private void writeBorders(IBorderProps sty, StringBuilder styleBuf, boolean lineBreaks) {
        // With no state, every side differs from null, so all borders are written.
        writeBorderDiff(sty, null, styleBuf, lineBreaks);
    }

    private void writeBorderDiff(IBorderProps sty, IBorderProps state, StringBuilder styleBuf, boolean lineBreaks) {
        String br = " ";
        if (lineBreaks)
            br = "\n";

        BorderProperty border = sty.getBorders();
        BorderProperty sBorder = state != null ? state.getBorders() : null;
        Border left = border.getLeftBorder();
        Border top = border.getTopBorder();
        Border right = border.getRightBorder();
        Border bottom = border.getBottomBorder();

        Border sLeft = sBorder != null ? sBorder.getLeftBorder() : null;
        Border sTop = sBorder != null ? sBorder.getTopBorder() : null;
        Border sRight = sBorder != null ? sBorder.getRightBorder() : null;
        Border sBottom = sBorder != null ? sBorder.getBottomBorder() : null;

        // When all four sides are equal, one border shorthand is written and compared with the
        // state's left side only. Otherwise each side is compared with the matching state side. A
        // null state side never equals a border under the equals contract, so without a state
        // every side is written.
        if (left.equals(top) && left.equals(right) && left.equals(bottom)) {
            if (!left.equals(sLeft))
                writeBorderSide(styleBuf, "border:", left, br);
        } else {
            if (!left.equals(sLeft))
                writeBorderSide(styleBuf, "border-left:", left, br);
            if (!top.equals(sTop))
                writeBorderSide(styleBuf, "border-top:", top, br);
            if (!right.equals(sRight))
                writeBorderSide(styleBuf, "border-right:", right, br);
            if (!bottom.equals(sBottom))
                writeBorderSide(styleBuf, "border-bottom:", bottom, br);
        }
    }

    private void writeBorderSide(StringBuilder styleBuf, String propName, Border border, String br) {
        styleBuf.append(propName);
        // A side with no border writes '0 none', which replaces any border a class rule would
        // give.
        if (border.isNone()) {
            styleBuf.append("0 none;").append(br);
            return;
        }
        // The width is converted from twips, followed by a keyword for the known style codes; for
        // example codes 3 and 8 both give double, and unknown codes add no keyword.
        styleBuf.append(UnitConverter.twipsToPointString(border.getWidth())).append(" ");
        switch (border.getStyle()) {
            case 1:
            case 2:
                styleBuf.append("solid ");
                break;
            case 3:
            case 8:
                styleBuf.append("double ");
                break;
            case 4:
                styleBuf.append("dotted ");
                break;
            case 5:
            case 20:
                styleBuf.append("dashed ");
                break;
            case 24:
                styleBuf.append("outset ");
                break;
            case 25:
                styleBuf.append("inset ");
                break;
            default:
                break;
        }

        // A border without a color is written as black.
        if (border.getColor() != null)
            styleBuf.append("#").append(border.getColor().resolveColor(template.getDocument().getTheme(), null).getValue());
        else
            styleBuf.append("#000000");
        styleBuf.append(";").append(br);
    }

    private void writePadding(StringBuilder buf, String style, int twips, String br) {
        // Zero sizes write nothing, so callers can pass all four sides and only the nonzero ones
        // appear.
        if (twips != 0)
            buf.append(style).append(UnitConverter.twipsToPointString(twips)).append(";").append(br);
    }


    private void closeListSpan()
            throws IOException {
        HtmTag lastTag = ((TagChairPair) tagStack.peek()).tag;
        ListIterator li = tagStack.listIterator(tagStack.size());
        TagChairPair tcpOn;
        boolean gotSpan = false;
        // Scans the tag stack from the top for the nearest tag of type 10. If it is the lispan
        // opened by writeListItem, it stays open so the item's text remains inside it; otherwise
        // closeTag(10) closes it. With no such tag, nothing is closed.
        while (li.hasPrevious()) {
            tcpOn = (TagChairPair) li.previous();
            if (tcpOn.tag.type != 10)
                continue;

            gotSpan = true;
            // leave an open list item span as it is
            if (tcpOn.tag.text.contains("lispan"))
                return;
            break;
        }
        if (gotSpan)
            closeTag(10, false);
    }

    /** {@inheritDoc} */
    @Override
    public void writeTableStart(ElementTable elem)
            throws IOException {
        // The table's style is looked up by name; when none is found, the table tag gets no class
        // attribute.
        ParaStyle sty = template.getDocument().getStyleByName(elem.getTableProps().getStyleName());
        // Close out the last paragraph if one was open.
        if (lastPara != null) {
            // Close any open list item and lists.
            if (lastPara.getParaProps().isList()) {
                // An open list paragraph is closed with code 7. Then every nested list from its
                // level down to 0 is closed, with code 8 for ordered sublists and 17 for the rest,
                // so no list stays open around the table.
                closeTag(7, false);

                int endLevel = -1;
                for (int levelOn = lastPara.getParaProps().getListLevel(); levelOn > endLevel; levelOn--) {
                    boolean ordered = template.getDocument().getSubList(lastPara.getParaProps().getListRef().getListIndex(), levelOn).isOrdered();
                    if (ordered) {
                        closeTag(8, false);
                    } else {
                        closeTag(17, false);
                    }
                }
            }
            // Code 9 closes the paragraph itself. lastPara is then cleared so the next writePara
            // does not try to close it again.
            closeTag(9, false);
            out.write("\r\n");

            lastPara = null;
        }

        StringBuilder tag = new StringBuilder("<table ");
        if (sty != null) {
            StringBuilder classBuf = new StringBuilder();
            classBuf.append("s").append(sty.getId());
            // Flag classes record which conditional parts of the table style this table uses; they
            // pair with the table.sN.flag selectors written by buildTableStylesBlocks.
            TableStyleProps props = ((ElementTable) elem).getTableProps().getTableStyleProps();
            if (props != null) {
                if (props.isBand1Horz())
                    classBuf.append(" band1Horz");
                if (props.isBand1Vert())
                    classBuf.append(" band1Vert");
                if (props.isBand2Horz())
                    classBuf.append(" band2Horz");
                if (props.isBand2Vert())
                    classBuf.append(" band2Vert");
                if (props.isFirstCol())
                    classBuf.append(" firstCol");
                if (props.isFirstRow())
                    classBuf.append(" firstRow");
                if (props.isLastCol())
                    classBuf.append(" lastCol");
                if (props.isLastRow())
                    classBuf.append(" lastRow");

                // If no corner is flagged explicitly, corners are inferred from row and column
                // flags: first row with first column adds nwCell, last row with last column adds
                // seCell, and so on.
                if (props.isNeCell() || props.isNwCell() || props.isSeCell() || props.isSwCell()) {
                    if (props.isNeCell())
                        classBuf.append(" neCell");
                    if (props.isNwCell())
                        classBuf.append(" nwCell");
                    if (props.isSeCell())
                        classBuf.append(" seCell");
                    if (props.isSwCell())
                        classBuf.append(" swCell");
                } else {
                    if (props.isFirstRow() && props.isFirstCol())
                        classBuf.append(" nwCell");
                    if (props.isFirstRow() && props.isLastCol())
                        classBuf.append(" neCell");
                    if (props.isLastRow() && props.isFirstCol())
                        classBuf.append(" swCell");
                    if (props.isLastRow() && props.isLastCol())
                        classBuf.append(" seCell");
                }
                if (props.isWholeTable())
                    classBuf.append(" wholeTable");
            }
            tag.append("class='").append(classBuf.toString()).append("'");
        }
        StringBuilder styleBuf = new StringBuilder();
        // The table's own properties are also written inline on one line, without line breaks,
        // next to the style class.
        writeTableProps(((ElementTable) elem).getTableProps(), styleBuf, false);
        if (styleBuf.length() > 0)
            tag.append("style=' ").append(styleBuf.toString()).append("'");
        // In bidirectional documents each table gets an explicit dir from its leftToRight flag;
        // other documents get no dir attribute.
        if (!template.getDocument().isBidi())
            tag.append(">");
        else {
            if (elem.getTableProps().leftToRight)
                tag.append(" dir='LTR'>");
            else
                tag.append(" dir='RTL'>");
        }
        out.write(tag.toString());
        // The exact opening tag is pushed on the tag stack so it can be closed by type later;
        // tableDepth and tableStack record how deeply tables are nested.
        pushTag(new HtmTag(TAG_TABLE, tag.toString()));
        tableDepth++;
        tableStack.push(elem);
    }

    /** {@inheritDoc} */
    @Override
    public void writeCellStart(ElementCell elem)
            throws IOException {
        // If floater, just write out the text.
        if (elem.getFloater() != null)
            return;

        out.write("\r\n");

        StringBuilder tag = new StringBuilder("<td ");
        // colspan is written for any value other than 1, and rowspan for any positive value.
        if (elem.getColSpan() != 1)
            tag.append(" colspan=\"").append(elem.getColSpan()).append("\"");
        if (elem.getRowSpan() > 0)
            tag.append(" rowspan=\"").append(elem.getRowSpan()).append("\"");
        StringBuilder styleBuf = new StringBuilder();
        // Cell properties go inline, without line breaks; writeCellProps takes the height from
        // currentRow when a row is current.
        writeCellProps(elem.getCellProps(), styleBuf, false);
        if (styleBuf.length() > 0)
            tag.append("style='").append(styleBuf.toString()).append("'");

        tag.append(">");
        out.write(tag.toString());
        pushTag(new HtmTag(TAG_TD, tag.toString()));
        hasContent = true;

        // When the process writes tags and this is a top-level cell (nesting level 1), output is
        // redirected: the current writer is kept in savedOut, and everything written afterwards
        // goes to cellBuffer through a BufferedWriter, reaching the buffer only when flushed.
        if (process.getWriteTags() != 0 && getNestingLevel() == 1) {
            savedOut = out;
            cellBuffer = new StringWriter();
            out = new BufferedWriter(cellBuffer);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void writePicture(ElementPict pict)
            throws IOException {
        // A picture that carries SVG is written inline as XML markup and nothing else is emitted
        // for it. A TinyException from serialization is rethrown as an IOException to fit the
        // method's signature.
        if(pict.getSvg() != null){
            try {
                String svg = pict.getSvg().toXml(true);
                out.write(svg);
                return;
            } catch (TinyException e) {
                throw new IOException("Error converting image SVG to XML to write out", e);
            }
        }
        // Other pictures become an img tag between two br tags. The alignment class matches the
        // IMG rules from writeStyleBlock, alignments other than c, l and r add no class, and width
        // and height are converted from twips to pixels at the builder's resolution.
        String imgSrc = getImageSource(pict);
        out.write("<br>");
        out.write("<img src=\"");
        out.write(imgSrc + "\"");
        switch (pict.getAlignment().getType()) {
            case 'c':
                out.write("class=\"centered\"");
                break;
            case 'l':
                out.write("class=\"left\"");
                break;
            case 'r':
                out.write("class=\"right\"");
                break;
        }
        out.write(" width=\"" + UnitConverter.twipsToPixels(pict.getWidth(), resolution) + "\" height=\"" + UnitConverter.twipsToPixels(pict.getHeight(), resolution) + "\" />");
        out.write("<br>");
    }

    /** {@inheritDoc} */
    @Override
    public void writeChar(ElementChar elem)
            throws IOException {
        // The character state's parent is taken from the first character written and kept
        // afterwards; prepareChar runs before the element is compared with charState.
        if (charState.getParent() == null)
            charState.setParent(elem.getParent());
        prepareChar(elem);

        StringBuilder style = new StringBuilder();
        StringBuilder attr = new StringBuilder();

        // If a span is open (other than a list item span), close it.
        closeListSpan();

        // When the character's style is found, a tag is opened. The first paraTypes entry whose
        // recorded name matches the style name case-insensitively (or, when the character has no
        // style name, the first entry with any name) gives a p or hN tag; otherwise a span with
        // class sN is used.
        ParaStyle sty = template.getDocument().getStyleByName(elem.getStyleName());
        if (sty != null) {
            int indSpecial = -1;
            for (int ind = 0; ind < paraTypes.length; ind++)
                if (paraTypes[ind].styleName != null && (elem.getStyleName() == null || elem.getStyleName().toLowerCase().equals(paraTypes[ind].styleName.toLowerCase()))) {
                    indSpecial = ind;
                    out.write('<' + paraTypes[ind].tagName);
                    break;
                }

            // write out a class style if it is not a heading block style.
            if (indSpecial == -1)
                out.write("<span class='s" + sty.getId() + "'");

            // default for atts is in the para style
            if (sty != null) {
                // charState is reset to the style's font and size, so the comparisons below emit
                // only what this character changes from its style.
                charState.setFontAttributes(sty.getCharProps().getFont().getFontId(), null, null, null, null, null, null, null, null);
                charState.setFontSize(Integer.valueOf(sty.getCharProps().getFontSize()));
            }

            if (!template.getDocument().isBidi())
                out.write(">");
            else
                out.write(elem.leftToRight.booleanValue() ? " dir='LTR'>" : " dir='RTL'>");

            // The pushed tag matches the one just opened, so a later closeTag by type closes the
            // right element.
            if (indSpecial == -1)
                pushTag(TAG_SPAN);
            else
                pushTag(paraTypes[indSpecial].htmTag);
        }

        // An explicit font size is multiplied by 10 before the twips conversion, as in
        // writeCharFont.
        if (elem.getExplicitSize() != null) {
            style.append("font-size:").append(UnitConverter.twipsToPointString(elem.getFontSize() * 10)).append("; ");
        }
        // underline is written as text-decoration on a span
        if (elem.getUnderlineType() != UnderlineProperty.UNDERLINE_NORMAL) {
            // Any underline type other than UNDERLINE_NORMAL writes underline together with
            // white-space: pre, which keeps runs of spaces in the underlined text.
            style.append("text-decoration: underline; white-space: pre; ");
        }

        FontProperty elemFont = elem.getFont();
        FontProperty charStateFont = charState.getFont();
        // The font family is written only when it differs from charState's font. The font's family
        // code adds a generic fallback: 3 monospace, 4 sans-serif, 5 cursive, 6 serif, 7 fantasy,
        // and other codes none.
        if (!elemFont.getFontId().equals(charStateFont.getFontId())) {
            FontAttributes font = template.getDocument().getFont(elemFont.getFontId());
            style.append("font-family:'").append(font.getName()).append("'");
            switch (font.getFamily()) {
                case 3:
                    style.append(", monospace; ");
                    break;
                case 4:
                    style.append(", sans-serif; ");
                    break;
                case 5:
                    style.append(", cursive; ");
                    break;
                case 6:
                    style.append(", serif; ");
                    break;
                case 7:
                    style.append(", fantasy; ");
                    break;
                default:
                    style.append("; ");
                    break;
            }
        }

        if (elem.getColor() != null) {
            style.append("color: #").append(elem.getColor().getValue()).append("; ");
        }
        // When the background differs from charState's, the color is chosen in order: the
        // character's own color, then the open paragraph's shading fill, then the current table
        // cell's shading. Each channel is written as hex through toHex.
        if (!elem.getBackgroundColor().equals(charState.getBackgroundColor())) {
            // background color with support for shading color
            RgbColor clr = null;
            if (elem.getBackgroundColor() != null) {
                clr = elem.getBackgroundColor();
            } else if (lastPara != null && lastPara.getParaProps().getShading() != null && lastPara.getParaProps().getShading().getFillColor() != null) {
                // use the shading color of the paragraph
                clr = lastPara.getParaProps().getShading().resolveColor(template.getDocument().getTheme(), elem);
            } else if (inTable() && getCurrentCell().getCellProps().getShading().getFillColor() != null) {
                // else use the shading color of the cell we are currently in
                clr = getCurrentCell().getCellProps().getShading().resolveColor(template.getDocument().getTheme(), elem);
            }

            if (clr != null)
                style.append("background-color: #").append(toHex(clr.getRed())).append(toHex(clr.getGreen())).append(toHex(clr.getBlue())).append("; ");
        }
        // Small caps and all caps are written in both directions, so a character that turns one
        // off under a style that has it on gets an explicit normal or none.
        if (elem.isSmallCaps() != charState.isSmallCaps()) {
            if (elem.isSmallCaps())
                style.append("font-variant: small-caps; ");
            else
                style.append("font-variant: normal; ");
        }
        if (elem.isAllCaps() != charState.isAllCaps()) {
            if (elem.isAllCaps())
                style.append("text-transform: uppercase; ");
            else
                style.append("text-transform: none; ");
        }
        // Letter spacing and vertical offset are written when they differ from charState; the
        // offset is scaled by 10 like the font size.
        if (elem.getSpacing() != charState.getSpacing())
            style.append("letter-spacing: " + UnitConverter.twipsToPointString(elem.getSpacing().intValue()) + "; ");
        if (elem.getOffset() != charState.getOffset())
            style.append("vertical-align: " + UnitConverter.twipsToPointString(elem.getOffset().intValue() * 10) + "; ");

        if (style.length() > 0)
            attr.append("style=\"" + style.toString().trim() + "\"");
        // dir is added when the character's direction differs from the paragraph's: an LTR
        // character (leftToRight true) in an RTL paragraph (isRtl true) gets dir='LTR'.
        if (lastPara != null && elem.leftToRight.booleanValue() == lastPara.getParaProps().isRtl()) {
            attr.append(" dir='" + (elem.leftToRight.booleanValue() ? "LTR" : "RTL") + "'");
        }

        // The span is opened and pushed only when it has attributes, so text that matches its
        // style adds no extra tag.
        if (attr.length() > 0) {
            pushTag(new HtmTag(TAG_SPAN, "<span " + attr.toString() + ">"));
            out.write("<span " + attr.toString() + ">");
        }

        // The text itself is written last, inside whatever tags were opened above.
        writeCharText(elem);
    }

    /** {@inheritDoc} */
    @Override
    public void writePara(ElementPara elem, ElementChar nextChar)
            throws IOException {
        // An empty paragraph returns before anything else, leaving lastPara and all open tags as
        // they were, so the previous paragraph stays open.
        if (elem.getElementCount() == 0)
            return;     // paragraph empty

        ParaStyle sty = template.getDocument().getStyleByName(elem.getParaProps().getStyleName());

        // Close out the last paragraph if one was open.
        if (lastPara != null) {
            if (lastPara.getParaProps().isList()) {
                // A list paragraph is closed with code 7; its nested lists are then closed from
                // its level downward.
                closeTag(7, false);
                // Without a following paragraph in the same list, every level down to 0 is closed.
                // In the same list, endLevel is one above the new level, so a last level of 3 and
                // a new level of 1 close only level 3 here.
                int endLevel = -1;
                // in the same list, only close the levels below this paragraph's level
                if (elem.getParaProps().isList() && lastPara.getParaProps().getListRef().getListIndex() == elem.getParaProps().getListRef().getListIndex())
                    endLevel = elem.getParaProps().getListLevel() + 1;
                for (int levelOn = lastPara.getParaProps().getListLevel(); levelOn > endLevel; levelOn--) {
                    boolean ordered = template.getDocument().getSubList(lastPara.getParaProps().getListRef().getListIndex(), levelOn).isOrdered();
                    if (ordered)
                        closeTag(8, false);
                    else
                        closeTag(17, false);
                }
                out.write("\r\n");
            } else
                closeTag(9, false);
            out.write("\r\n");
        }

        boolean newRow = false;
        boolean startPara = false;
        if (elem.getParaProps().isList()) {
            // if we were inside a list and have to step out of levels, close those lists.
            if (lastPara != null && lastPara.getParaProps().isList()) {
                // unrollNum counts further list levels to close: one more than the level drop when
                // the list changes, the plain drop within the same list. For example, level 2 to
                // level 0 in the same list gives 2.
                int unrollNum = 0;
                if (lastPara.getParaProps().getListRef().getListIndex() != elem.getParaProps().getListRef().getListIndex())
                    unrollNum = lastPara.getParaProps().getListLevel() - elem.getParaProps().getListLevel() + 1;
                else if (lastPara.getParaProps().getListLevel() > elem.getParaProps().getListLevel())
                    unrollNum = lastPara.getParaProps().getListLevel() - elem.getParaProps().getListLevel();
                for (; unrollNum > 0 && tagStack.size() > 0; unrollNum--) {
                    // Each step closes the nearest list tag on the stack, whichever of the two
                    // list codes it has, and stops early once the stack is empty.
                    for (int ind = tagStack.size() - 1; ind >= 0; ind--) {
                        TagChairPair tcpOn = (TagChairPair) tagStack.get(ind);
                        if (tcpOn.tag.type == 17) {
                            closeTag(17, false);
                            break;
                        } else if (tcpOn.tag.type == 8) {
                            closeTag(8, false);
                            break;
                        }
                    }
                }
            }

            // make opening list tags as appropriate
            int prevIndev, elemIndex;
            prevIndev = (lastPara != null && lastPara.getParaProps().isList()) ? lastPara.getParaProps().getListRef().getListIndex() : -1;
            elemIndex = (elem.getParaProps().isList()) ? elem.getParaProps().getListRef().getListIndex() : -1;
            // A new ol or ul is opened when there was no previous list paragraph, the list index
            // changes, or the level goes deeper; staying at the same or a shallower level of the
            // same list reuses the open list.
            if (lastPara == null || prevIndev == -1 || prevIndev != elemIndex || lastPara.getParaProps().getListLevel() < elem.getParaProps().getListLevel()) {
                ParaSubList sublist = template.getDocument().getSubList(elem.getParaProps().getListRef().getListIndex(), elem.getParaProps().getListLevel());
                boolean ordered = sublist.isOrdered();

                StringBuilder tag = new StringBuilder();
                StringBuilder styleBuf = new StringBuilder();
                HtmTag baseTag;
                if (ordered) {
                    tag.append("<ol");
                    baseTag = TAG_OL;
                } else {
                    tag.append("<ul");
                    baseTag = TAG_UL;
                }
                // The marker style goes inline on the list tag, on one line.
                writeListBullet(elem, sublist, styleBuf, ordered, false);
                if (styleBuf.length() > 0)
                    tag.append(" style=\"").append(styleBuf.toString()).append("\"");
                tag.append(">");
                out.write(tag.toString());
                pushTag(new HtmTag(baseTag, tag.toString()));
            }
            // a paragraph built from the default style with the list's indent, used as the state for the list item
            ElementPara liPara = new ElementPara(template.getDocument().getStyleByIndex(1).getParaProps());
            ParaSubList sublist = template.getDocument().getSubList(elem.getParaProps().getListRef().getListIndex(), elem.getParaProps().getListLevel());

            // The list item's state is the default style with only the sublist's left indent set,
            // so writeListItemMargin writes margins relative to that.
            liPara.getParaProps().setIndent(sublist.getIndent().getLeftIndent(), null, null, null);
            writeListItem(liPara, elem, sublist);
        } else
            // not a list, so start a paragraph.
            startPara = true;

        if (startPara || newRow) {
            int indSpecial = -1;
            // Matching follows the same rule as writeChar: the first paraTypes entry whose
            // recorded name equals the paragraph's style case-insensitively, or any named entry
            // when the paragraph has no style.
            for (int ind = 0; ind < paraTypes.length; ind++)
                if (paraTypes[ind].styleName != null && (elem.getParaProps().getStyle() == null || elem.getParaProps().getStyle().toLowerCase().equals(paraTypes[ind].styleName.toLowerCase()))) {
                    indSpecial = ind;
                    out.write('<' + paraTypes[ind].tagName);
                    break;
                }

            // A plain p is opened when no heading matched and either the style is unknown or the
            // document omits paragraph tags; a known style otherwise gets p with class sN.
            if (indSpecial == -1 && (sty == null || template.getDocument().omitParagraphTags()))
                out.write("<p");
            if (sty != null) {
                // write out a class style if it is not a heading block style.
                if (indSpecial == -1 && !template.getDocument().omitParagraphTags())
                    out.write("<p class='s" + sty.getId() + "'");

                StringBuilder styleBuf = new StringBuilder();
                // Text indent and margins are compared with the paragraph's style, because its
                // class rule already carries the style's values.
                writeTextIndent(elem.getParaProps(), sty.getParaProps(), styleBuf, false);
                if (styleBuf.length() > 0)
                    out.write(" style='" + styleBuf.toString() + "'");

                // default for atts is in the para style
                charState.setFont(new FontProperty(sty.getCharProps().getFont().getFontId(), null, null, null, null, null, null, null, null));
                charState.setFontSize(Integer.valueOf(sty.getCharProps().getFontSize()));
            }

            // In bidirectional documents every paragraph gets an explicit dir from its RTL flag.
            if (!template.getDocument().isBidi())
                out.write(">");
            else
                out.write(elem.getParaProps().isRtl() ? " dir='RTL'>" : " dir='LTR'>");

            // The pushed tag matches the one opened, p or the heading tag, so closeTag by type
            // finds it later.
            if (indSpecial == -1)
                pushTag(TAG_P);
            else
                pushTag(paraTypes[indSpecial].htmTag);
        }

        // lastPara is what the next writePara, writeTableStart and writeChar use to close this
        // paragraph and to compare list index, level, shading and direction.
        lastPara = elem;
        hasContent = true;
    }

    private void writeListItem(ElementPara state, ElementPara src, ParaSubList sublist)
            throws IOException {
        ParaStyle sty = template.getDocument().getStyleByName(src.getParaProps().getStyleName());

        StringBuilder tag = new StringBuilder();
        // The li gets class iN from the list index, plus inline margins and indent compared with
        // the state paragraph.
        tag.append("<li class=i" + Integer.toString(src.getParaProps().getListRef().getListIndex()));
        StringBuilder styleBuf = new StringBuilder();
        writeListItemMargin(src, state, sublist, styleBuf, false);
        if (styleBuf.length() > 0)
            tag.append(" style='" + styleBuf.toString() + "'");
        tag.append(">\r\n");
        out.write(tag.toString());
        pushTag(new HtmTag(TAG_LI, tag.toString()));

        tag = new StringBuilder();
        // Inside the li, a span with class lispan (plus sN when the paragraph's style is known) is
        // opened. closeListSpan recognizes it by that text and leaves it open while character
        // spans are opened and closed.
        tag.append("<span class='lispan").append(sty != null ? " s" + Integer.toString(sty.getId()) : "").append("' ");
        styleBuf = new StringBuilder();
        writeListPadding(src, sublist, styleBuf, false);
        if (styleBuf.length() > 0)
            tag.append(" style='" + styleBuf.toString() + "'");
        tag.append(">\r\n");
        out.write(tag.toString());
        pushTag(new HtmTag(TAG_SPAN, tag.toString()));

    }
}
