package net.evsavo.format.htm;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Stack;

import net.evsavo.graphics.SvgGraphics;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.ListWrapper;
import net.evsavo.document.UnderlineProperty;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementDisplay;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementHeaderEnd;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.IElementForm;
import net.evsavo.document.element.IElementFormCheckBox;
import net.evsavo.document.element.IElementFormDropDown;
import net.evsavo.document.element.IElementFormText;
import net.evsavo.document.element.ToggleProp;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.content_control.ElementContentControlEnd;
import net.evsavo.document.element.drawing.ElementGroupShape;
import net.evsavo.document.element.drawing.ElementGroupShapeEnd;
import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.document.element.drawing.ElementShapeEnd;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.field.ElementFieldEnd;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.EnvUtils;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OutputBuilder;
import net.evsavo.format.drawingml.shape.ShapeDrawer;
import net.evsavo.util.FullImage;
import net.evsavo.util.CharsetNames;
import net.evsavo.util.LengthUnits;
import net.evsavo.xmlreport.ProcessHtml;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.commons.io.output.StringBuilderWriter;
import org.apache.commons.lang.StringUtils;

public class BaseOutputBuilder extends OutputBuilder {
    protected Document document;

    /**
     * The Writer we are writing the HTML output to.
     */
    protected BufferedWriter writer;

    protected BufferedWriter savedWriter;
    protected StringBuilderWriter captureWriter;

    // true at the start of a page, cleared once content has been written
    protected boolean atPageStart;


    // got a paragraph we saved until we decide how to wrap it.
    protected ElementPara currentPara;
    // current font style to save text over rows and paragraphs
    protected ElementChar currentChar;
    // the tags we have written but not yet closed.
    protected ListWrapper tagStack;

    // write the full html document (head and body)
    protected boolean fullFile;

    // stack of the open tables (including nested tables).
    protected Stack<ElementTable> tableStack = new Stack<ElementTable>();
    protected ElementRow currentRow;

    protected int pendingCount;

    /**
     * The writer the buffered cell is written to when the cell ends.
     */
    protected BufferedWriter cellWriter;
    /**
     * Buffer holding the html of the current cell.
     */
    protected StringWriter cellBuffer;


    protected int resolutionDpi = 96;

    protected ProcessHtml processHtml;

    protected String charsetName = "utf-8";
    protected boolean isUtf8 = true;

    /**
     * Each time we enter a table, we increment the counter.
     * Each time we exit a table, we decrement the counter.
     */
    protected int tableDepth = 0;

    ArrayList htmlImages = null;

    protected static final HtmTag plainTag = new HtmTag(HtmTag.NONE, "", "", false);
    protected static final HtmTag linkTag = new HtmTag(HtmTag.LINK, "", "</a>", false);
    protected static final HtmTag boldTag = new HtmTag(HtmTag.BOLD, "<b>", "</b>", true);
    protected static final HtmTag italicTag = new HtmTag(HtmTag.ITALIC, "<i>", "</i>", true);
    protected static final HtmTag divEndTag = new HtmTag(HtmTag.DIV, "", "</div>", false);
    protected static final HtmTag spanTag = new HtmTag(HtmTag.SPAN, "", "</span>", true);
    protected static final HtmTag fontTag = new HtmTag(HtmTag.FONT, "", "</font>", true);
    protected static final HtmTag centerTag = new HtmTag(HtmTag.CENTER, "<center>", "</center>", false);
    protected static final HtmTag paragraphTag = new HtmTag(HtmTag.PARAGRAPH, "<p>", "</p>", false);
    protected static final HtmTag lineBreakTag = new HtmTag(HtmTag.PARAGRAPH, "", "<br>", false);
    protected static final HtmTag tableTag = new HtmTag(HtmTag.TABLE, "<table>", "</table>", false);
    protected static final HtmTag rowTag = new HtmTag(HtmTag.ROW, "<tr>", "</tr>", false);
    protected static final HtmTag cellTag = new HtmTag(HtmTag.CELL, "<td>", "</td>", false);
    protected static final HtmTag orderedListTag = new HtmTag(HtmTag.ORDERED_LIST, "<ol>", "</ol>", false);
    protected static final HtmTag unorderedListTag = new HtmTag(HtmTag.UNORDERED_LIST, "<ul>", "</ul>", false);
    protected static final HtmTag listItemTag = new HtmTag(HtmTag.LIST_ITEM, "<li>", "</li>", false);
    protected static final HtmTag superscriptTag = new HtmTag(HtmTag.SUPERSCRIPT, "<sup>", "</sup>", true);
    protected static final HtmTag subscriptTag = new HtmTag(HtmTag.SUBSCRIPT, "<sub>", "</sub>", true);
    protected static final HtmTag underlineTag = new HtmTag(HtmTag.UNDERLINE, "<u>", "</u>", true);
    protected static final HtmTag strikeTag = new HtmTag(HtmTag.STRIKE, "<s>", "</s>", true);

    protected static final HtmTag heading1Tag = new HtmTag(HtmTag.PARAGRAPH, "", "</h1>", false);
    protected static final HtmTag heading2Tag = new HtmTag(HtmTag.PARAGRAPH, "", "</h2>", false);
    protected static final HtmTag heading3Tag = new HtmTag(HtmTag.PARAGRAPH, "", "</h3>", false);
    protected static final HtmTag heading4Tag = new HtmTag(HtmTag.PARAGRAPH, "", "</h4>", false);
    protected static final HtmTag heading5Tag = new HtmTag(HtmTag.PARAGRAPH, "", "</h5>", false);
    protected static final HtmTag heading6Tag = new HtmTag(HtmTag.PARAGRAPH, "", "</h6>", false);
    protected static final HtmTag heading7Tag = new HtmTag(HtmTag.PARAGRAPH, "", "</h7>", false);
    protected static final HtmTag heading8Tag = new HtmTag(HtmTag.PARAGRAPH, "", "</h8>", false);
    protected static final HtmTag heading9Tag = new HtmTag(HtmTag.PARAGRAPH, "", "</h9>", false);

    protected HtmTag defaultParagraphTag = new HtmTag(HtmTag.PARAGRAPH, "<p>", "</p>", false);


    protected ByteArrayOutputStream pageStream;

    /**
     * Creates a new BaseOutputBuilder to a fixed layout document.
     *
     * @param doc - the input document to convert to HTML.
     * @param os    - the stream the HTML result should be written to.
     * @param html - contains information about this process the HTML result should be written to.
     */
    protected BaseOutputBuilder(Document doc, OutputStream os, ProcessHtml html) throws IOException, OutputLimitationException {
        this.document = doc;
        processHtml = html;
        // initCharset must run before any writer is made, since the writer's encoding comes from
        // charsetName.
        initCharset();

        // With split pages the given output stream is never written to. Each page goes into its
        // own buffer in the ProcessHtml pages list, and that list must be non-null or a
        // NullPointerException is thrown.
        if (processHtml.isSplitPages()) {
            pageStream = new ByteArrayOutputStream();
            if (processHtml.getPages() == null) throw new NullPointerException("pages ArrayList in ProcessHtml " +
                    "object passed into OutputBuilder constructor must be initialized");
            processHtml.getPages().add(pageStream);
            writer = new BufferedWriter(EnvUtils.createWriter(pageStream, charsetName));
        } else {        // if one page - don't bother writing to a side file, write directly to stream
            writer = new BufferedWriter(EnvUtils.createWriter(os, charsetName));
        }
    }

    /**
     * Creates a new BaseOutputBuilder to a flow document.
     *
     * @param doc - the input document to convert to HTML.
     * @param html - contains information about this process the HTML result should be written to.
     */
    protected BaseOutputBuilder(Document doc, ProcessHtml html) throws IOException, OutputLimitationException {
        this.document = doc;
        processHtml = html;
        initCharset();

        // A flow document always writes into a page buffer, and the pages list must already exist.
        pageStream = new ByteArrayOutputStream();
        if (processHtml.getPages() == null) throw new NullPointerException("pages ArrayList in ProcessHtml " +
            "object passed into OutputBuilder constructor must be initialized");
        processHtml.getPages().add(pageStream);
        writer = new BufferedWriter(EnvUtils.createWriter(pageStream, charsetName));
    }

    // picks the output charset from the requested charset setting
    private void initCharset() {
        // Charset 2 is always utf-8, and 3 takes the document code page. 1 takes the code page
        // only for spec 1 and is utf-8 otherwise. Any other value is itself looked up as a code
        // page.
        switch (processHtml.getCharset()) {
            case 1:
                if (processHtml.getSpec() == 1) {
                    charsetName = CharsetNames.getName(document.getHeader().getCodePage());
                    break;
                }
                charsetName = "utf-8";
                break;
            case 2:
                charsetName = "utf-8";
                break;
            case 3:
                charsetName = CharsetNames.getName(document.getHeader().getCodePage());
                break;
            default:
                charsetName = CharsetNames.getName(processHtml.getCharset());
                break;
        }
        // isUtf8 is an exact match on "utf-8", and writeEscaped relies on it to decide whether
        // characters are written whole.
        isUtf8 = charsetName.equals("utf-8");
    }

    protected void initialize() throws IOException, OutputLimitationException, TinyException {
        // set the resolution of the HTML image - if they don't set it, then default to 96 dpi.
        String imageDpi=EvsavoReports.getProperty("default.image.dpi");
        // A non-numeric value makes Integer.parseInt throw NumberFormatException, while an empty
        // or absent value keeps 96.
        if ((imageDpi!=null) && (imageDpi.length()>0))
            defaultDpi = Integer.parseInt(imageDpi);

        String fieldsAsFields = EvsavoReports.getProperty("report.write-fields-as-fields");
        // Any value other than "false" turns form controls on; case and surrounding spaces are
        // ignored.
        if ((fieldsAsFields != null) && (fieldsAsFields.length() > 0))
            writeFieldsAsFields = !fieldsAsFields.toLowerCase().trim().equals("false");

        fullFile = processHtml.isFullFile();

        htmlImages = processHtml.getImageNames();

        // The plain tag is the bottom of the tag stack, and endDocument closes everything down to
        // it by closing HtmTag.NONE.
        tagStack = new ListWrapper();
        pushTag(plainTag);

        currentChar = new ElementChar();
        currentPara = null;

        if (processHtml.getCssType() == 1)
            defaultParagraphTag = lineBreakTag;
        else
            defaultParagraphTag = paragraphTag;

        // The head and body start are written before any element is visited, so every setting
        // above must already be in place.
        writeDocument();
        atPageStart = true;
    }

    @Override
    protected boolean isLayoutFixed() {
        return processHtml.isSplitPages();
    }

    @Override
    public boolean shouldProcess(Element element) throws IOException, OutputLimitationException {
        // inside a form field or content control only its end is processed
        if (fieldDepth > 0 && !(element instanceof ElementFieldEnd))
            return false;
        if (contentControlDepth > 0 && !(element instanceof ElementContentControlEnd))
            return false;
        // In fixed layout every element is processed; in flow layout only top-level elements are.
        return processHtml.isSplitPages() || getDocIterator().getNestingLevel() == 0;
    }


    private void writeDocument() throws IOException, OutputLimitationException, TinyException {
        StringBuilder html = new StringBuilder();
        writeHeader(html);

        // write the embed info to help with diagnostics - but only if the property not set to "off"
        writeEmbedInfo(html);

        writePreamble(html);
        writeBodyStart(html);
        writeTrailer(html);

        // on split pages after the first, write the page header
        if (processHtml.isSplitPages()) {
            // The new page's stream is already in the list, so its size is this page's number.
            int pageNum = processHtml.getPages().size();
            // The first page's header is written in visitHeaderEnd, once the header has been
            // captured.
            if (pageNum != 1)
                writePageFooter(html, pageNum);
        }
        writer.write(html.toString());
    }

    /**
     * Write out the document header information.
     */
    protected void writeHeader(StringBuilder html) throws IOException {
        if (fullFile) {
            String tagEnd = "";
            // Spec 1 gives an HTML 2.0 doctype, spec 6 gives XHTML 1.0 with self-closing meta tags
            // through tagEnd, and anything else gives HTML 4.01.
            switch (processHtml.getSpec()) {
                case 1:
                    html.append("<!DOCTYPE html PUBLIC \"-//IETF//DTD HTML 2.0//EN\">\r\n");
                    break;
                case 6:
                    html.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\"\r\n" +
                            " \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\r\n");
                    tagEnd = "/";
                    break;
                default:
                    html.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"\r\n" +
                            " \"http://www.w3.org/TR/html4/loose.dtd\">\r\n");
                    break;
            }

            html.append("<html");
            if (processHtml.getSpec() == 6) {
                html.append(" xmlns=\"http://www.w3.org/1999/xhtml\"");
            }
            // The dir attribute is written only for right-to-left documents, and its value then
            // follows the header's character direction.
            if (document.getHeader().isRightToLeft()) {
                boolean ltr = document.getHeader().getCharProps().leftToRight;
                html.append(" dir='").append(ltr ? "LTR" : "RTL").append("'");
            }
            html.append(">\r\n");
            html.append("<head>\r\n");
            html.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=").append(charsetName).append("\"").append(tagEnd).append(">\r\n");
            if (processHtml.getLocale().getLanguage().length() > 0)
                html.append("<meta http-equiv=\"Content-Language\" content=\"").append(processHtml.getLocale().getLanguage()).append("\"").append(tagEnd).append(">\r\n");

            if (document.getHeader().getTitle() != null && document.getHeader().getTitle().length() > 0)
                html.append("<meta name=\"title\" content=\"").append(escapeAttribute(document.getHeader().getTitle())).append("\"").append(tagEnd).append(">\r\n");
            if (document.getHeader().getTitle() != null && document.getHeader().getTitle().length() > 0)
                html.append("<meta name=\"description\" content=\"").append(escapeAttribute(document.getHeader().getTitle())).append("\"").append(tagEnd).append(">\r\n");
            if (document.getHeader().getSubject() != null && document.getHeader().getSubject().length() > 0)
                html.append("<meta name=\"keywords\" content=\"").append(escapeAttribute(document.getHeader().getSubject())).append("\"").append(tagEnd).append(">\r\n");

            if (document.getHeader().getTitle() != null && document.getHeader().getTitle().length() > 0)
                html.append("<title>").append(escapeAttribute(document.getHeader().getTitle())).append("</title>\r\n");
        }
    }

    private void writeEmbedInfo(StringBuilder html) throws IOException {
        String embedInfo = EvsavoReports.getProperty("report.embed.info");
        // An absent property gives the version banner, "off" writes nothing, and any other value
        // is written as the comment text.
        if (embedInfo == null) {
            html.append("<!-- windwardreports ver: " + ProcessReport.getVersion()
                        + (SystemWrapper.isJSharp() ? " (.net)" : " (java)")
                        + ", jvm: " + System.getProperty("java.specification.version")
                        + ". os: " + System.getProperty("os.name")
                        + ", osver: " + System.getProperty("os.version")
                        + ", user: " + ProcessReport.getCompany()
                        + "-->\r\n");
        } else if (!embedInfo.equals("off")) {
            html.append("<!-- " + embedInfo + " -->\r\n");
        }
    }

    /**
     * Write out any additional information that immediately precedes the body - nothing.
     */
    protected void writePreamble(StringBuilder html) throws IOException {
        // nothing
    }

    /**
     * Write out the start of the body.
     */
    protected void writeBodyStart(StringBuilder html) throws IOException, OutputLimitationException, TinyException {
        if (fullFile) {
            html.append("</head>\r\n<body");
            writeBodyAttributes(html);
            html.append(">");
        }
    }

    protected void writeBodyAttributes(StringBuilder html) throws IOException {
        // nothing.
    }


    /**
     * Write out the document trailer information.
     */
    protected void writeTrailer(StringBuilder html) throws IOException {
        // nothing.
    }


    /**
     * Array of HTML header/footer information for the pages.
     * [0] - default page header
     * [1] - first page header
     * [2] - odd page header
     * [3] - even page header
     * [4] - default page footer
     * [5] - first page footer
     * [6] - odd page footer
     * [7] - even page footer
     */
    protected String[] headerFooterHtml = new String[8];

    /**
     * The index (0...7) of the header/footer we are currently parsing.
     */
    protected int currentHeaderIndex ;

    /**
     * Picks from header slots 0 to 3: a first-page header on page 1 if one is set, else the even
     * or odd header, else the default. E.g. page 1 with only an odd header set uses slot 2, and
     * page 4 with no even header uses slot 0. Nothing is written if the chosen slot is null.
     */
    protected void writePageFooter(StringBuilder html, int pageNum) throws IOException {
        int index = 0;
        if (pageNum == 1 && headerFooterHtml[1] != null) {
            index = 1;
        } else if ((pageNum % 2) == 0 && headerFooterHtml[3] != null) {
            index = 3;
        } else if ((pageNum % 2) == 1 && headerFooterHtml[2] != null) {
            index = 2;
        }

        if (headerFooterHtml[index] != null)
            html.append(headerFooterHtml[index]);
    }

    /**
     * Makes the same choice among footer slots 4 to 7, e.g. page 3 uses slot 6 if it is set and
     * slot 4 otherwise.
     */
    protected void writeFinalFooter(StringBuilder html, int pageNum) throws IOException {
        int index = 4;
        if (pageNum == 1 && headerFooterHtml[5] != null) {
            index = 5;
        } else if ((pageNum % 2) == 0 && headerFooterHtml[7] != null) {
            index = 7;
        } else if ((pageNum % 2) == 1 && headerFooterHtml[6] != null) {
            index = 6;
        }

        if (headerFooterHtml[index] != null)
            html.append(headerFooterHtml[index]);
    }


    /**
     * Output is redirected into a string builder until the matching header end. ele.getNumber()
     * indexes headerFooterHtml and must be 0 to 7.
     */
    @Override
    public void visitHeader(ElementHeader ele) throws IOException, OutputLimitationException {
        super.visitHeader(ele);

        // we don't know at this point if there are more elements in this header - so capture it all
        savedWriter = writer;
        captureWriter = new StringBuilderWriter();
        writer = new BufferedWriter(captureWriter);

        capturingHeader = true;
        headerFooterHtml[ele.getNumber()] = "<hr />test header/footer<hr />";
        currentHeaderIndex = ele.getNumber();
        // This marker tag lets visitHeaderEnd close only the tags opened inside the header,
        // leaving the body's tags open.
        pushTag(new HtmTag(HtmTag.NONE, "", "", false));
    }

    protected boolean capturingHeader = false;

    @Override
    public void visitHeaderEnd(ElementHeaderEnd ele) throws IOException, OutputLimitationException {
        super.visitHeaderEnd(ele);

        // A header end with no capture in progress is ignored.
        if (!capturingHeader) return;

        // close all open tags.
        closeTags(HtmTag.NONE, false);

        // The buffered writer must be flushed before the captured text is read.
        writer.flush();
        writer.close();

        captureWriter.flush();
        captureWriter.close();
        headerFooterHtml[currentHeaderIndex] = captureWriter.toString();
        writer = savedWriter;
        capturingHeader = false;

        // Unless the current element is of type 21, the first page's header is written straight
        // away.
        if (getDocIterator().getCurrent().getType() != 21) {
            StringBuilder html = new StringBuilder();
            writePageFooter(html, 1);
            writer.write(html.toString());
        }
    }

    @Override
    public void visitTable(ElementTable ele) throws IOException {
        // A pending paragraph, and any list it is in, is closed before the table starts. The list
        // item closes first, then each list level from the paragraph's level down to 0, each
        // closed as ordered or unordered.
        if (currentPara != null) {
            if (currentPara.getProps().isList()) {
                closeTags(HtmTag.LIST_ITEM, false);
                writer.write("</li>");

                for (int i = currentPara.getProps().getListLevel(); i > -1; i--) {
                    if (document.getHeader().getSubListAt(currentPara.getProps().getListRef().getId(), i).isOrdered()) {
                        closeTags(HtmTag.ORDERED_LIST, false);
                        writer.write("</ol>");
                    } else {
                        closeTags(HtmTag.UNORDERED_LIST, false);
                        writer.write("</ul>");
                    }
                }
            }

            closeTags(HtmTag.PARAGRAPH, false);
            writer.write("\r\n");
            currentPara = null;
        }

        // A border of none is written as 0; otherwise its width is scaled from twips to pixels.
        int border = ele.getProps().getBorders().getBorder().isNone() ? 0 : ele.getProps().getBorders().getBorder().getWidth();
        writer.write("<table border=\"" + css.scaleTwips(border, resolutionDpi) +
                "\" cellpadding=\"" + css.scaleTwips(ele.getProps().getCellPadding().getSize(), resolutionDpi) + "\" ");

        // table width is a percentage (in fiftieths of a percent)
        if (ele.getProps().getWidth().getType() == 'p') {
            // E.g. 5000 gives 100% and 2525 gives 50%, since integer division drops the remainder.
            writer.write("width=\"" + ele.getProps().getWidth().getValue() / 50 + "%\" ");

        } else if (ele.getProps().getWidth().getType() == 'd') {
            // Type 'd' is a width in twips; any other type writes no width attribute.
            writer.write("width=\"" + css.scaleTwips(ele.getProps().getWidth().getTwips(), resolutionDpi) + "\" ");
        }

        // bordercolor is written only for IE output.
        if (processHtml.isIE() && ele.getProps().getBorders().getBorder().getColor() != null) {
            Diagnostics.assertion();
            writer.write("bordercolor=\"#" + ele.getProps().getBorders().getBorder().getColor()
                    .resolve(document.getHeader().getTheme(), null).getValue() + "\" ");
        }

        if (!document.getHeader().isRightToLeft())
            writer.write(">");
        else if (ele.getProps().leftToRight)
            writer.write(" dir='LTR'>");
        else
            writer.write(" dir='RTL'>");

        // tableDepth and tableStack both grow here and shrink in visitTableEnd.
        pushTag(tableTag);
        tableDepth++;

        tableStack.push(ele);
    }

    @Override
    public void visitTableEnd(ElementTableEnd ele) throws IOException {
        closeTags(HtmTag.TABLE, false);

        tableDepth--;
        // Pops until the stack size matches the depth, so the stack tracks the open tables even if
        // the two ever differ.
        while (tableStack.size() > tableDepth)
            tableStack.pop();

        atPageStart = false;
    }

    @Override
    public void visitRow(ElementRow ele) throws IOException {
        writer.write("<tr>");
        pushTag(rowTag);
        currentRow = ele;

        // for rows with fewer cells than those before it we use the gridBefore to count the empty cells
        if (ele.getProps().getGridBefore() > 0)
            writer.write("<td colspan='" + ele.getProps().getGridBefore() + "'></td>");
        setCellData(0);
    }

    @Override
    public void visitRowEnd(ElementRowEnd ele) throws IOException {
        // for rows with fewer cells than those before it we use the gridAfter to count the empty cells
        if (ele.getRow().getProps().getGridAfter() > 0)
            writer.write("<td colspan='" + ele.getRow().getProps().getGridAfter() + "'></td>");
        closeTags(HtmTag.ROW, false);
    }

    @Override
    public void visitCellEnd(ElementCellEnd ele) throws IOException {
        // Only a cell of the outermost table with a buffer in progress is rewritten. Nested and
        // unbuffered cells only have their cell tags closed.
        if (cellWriter != null && getTableDepth() == 1) {
            writer.flush();
            String c = cellBuffer.getBuffer().toString();

            // When tags are being written and the cell holds escaped wr: tags, the leading and
            // trailing markup is split off the trimmed text.
            if (processHtml.getWriteTags() != 0 && (c.contains("&lt;wr:") || c.contains("&lt;/wr:"))) {
                String body = c.trim();
                int bodyStart = 0;                      // character is first character in body
                while (bodyStart < body.length() && body.charAt(bodyStart) == '<') {
                    int tagEnd = body.indexOf('>', bodyStart);
                    if (tagEnd != -1)
                        bodyStart = tagEnd + 1;
                }
                Diagnostics.assertion(bodyStart == 0);
                int bodyEnd = body.length() - 1;                      // character is last character in body
                while (bodyEnd > bodyStart && body.charAt(bodyEnd) == '>') {
                    int tagStart = body.lastIndexOf('<', bodyEnd);
                    if (tagStart != -1)
                        bodyEnd = tagStart - 1;
                }
                Diagnostics.assertion(bodyEnd != body.length() - 1);
                // If only text is left between them, it becomes one autotag call, e.g.
                // "<p>abc</p>" turns into <p>=autotag("abc")</p>.
                if (bodyStart < bodyEnd) {
                    String head = body.substring(0, bodyStart);
                    String tail = body.substring(bodyEnd + 1);
                    body = body.substring(bodyStart, bodyEnd + 1);

                    if (body.indexOf('<') == -1) {
                        // create single tag "<tag=autotag("this is my big test block of data")>"
                        StringBuffer sb = new StringBuffer();
                        sb.append(head).append("=autotag(\"");
                        while (body.length() > 0) {
                            // split into pieces shorter than 255 characters
                            if (body.length() < 255) {
                                sb.append(body);
                                break;
                            }
                            // split at a word break if there is one late enough
                            int sp = body.substring(0, 255).lastIndexOf(' ');
                            if (sp < 200)
                                sp = 254;
                            sb.append(body.substring(0, sp));
                            sb.append("\" & \"");
                            body = body.substring(sp);
                        }
                        sb.append("\")").append(tail);
                        c = sb.toString();
                    }
                } else {
                    Diagnostics.assertion();
                }
            }
            // cellWriter receives the cell html and becomes the current writer again. Clearing it
            // means a later cell end skips this step until a new buffer is set.
            cellWriter.write(c);
            cellBuffer.close();

            writer.close();
            writer = cellWriter;

            cellWriter = null;
        }
        closeTags(HtmTag.CELL, false);
    }


    @Override
    public void visitBreak(ElementBreak ele) throws IOException, OutputLimitationException, TinyException {
        super.visitBreak(ele);
        // Page breaks only take effect with split pages. Break types 1 and 2 end the current page
        // and start a new one.
        if (processHtml.isSplitPages()) {
            switch (ele.getBreakType()) {
                case 1:
                case 2:
                    // The current page is finished (tags closed, footer, body end) before its
                    // stream is closed, so that output lands on the old page.
                    endDocument();

                    writer.flush();
                    writer.close();

                    // start a new page
                    pageStream.close();
                    pageStream = new ByteArrayOutputStream();
                    // The new stream is added before writeDocument, so the page count gives the
                    // new page's number for its header.
                    processHtml.getPages().add(pageStream);
                    writer = new BufferedWriter(EnvUtils.createWriter(pageStream, charsetName));

                    // setup new page as if initialize
                    pushTag(plainTag);
                    writeDocument();
                    break;
            }
        }
    }

    private int contentControlDepth = 0;

    @Override
    public void visitContentControl(ElementContentControl ele) throws IOException, OutputLimitationException {
        // Only a content control that is a form element and is written as a form control is
        // counted. Its contents are then skipped by shouldProcess until its end.
        if (!writeFieldsAsFields || !(ele instanceof IElementForm))
            return;
        if (!writeFormControl((IElementForm) ele))
            return;
        contentControlDepth++;
    }

    @Override
    public void visitContentControlEnd(ElementContentControlEnd ele) throws IOException, OutputLimitationException {
        // Ends of controls that were not counted leave the depth at 0 rather than going negative.
        if (contentControlDepth > 0)
            contentControlDepth--;
    }


    /**
     * Write out the tags to close the text so far.
     *
     * @throws IOException - thrown writing to the output stream.
     */
    @Override
    public void endDocument() throws IOException, OutputLimitationException {
        // Closing HtmTag.NONE unwinds every open tag down to the plain tag at the bottom of the
        // stack.
        closeTags(HtmTag.NONE, false);

        // write the footer, if any.
        if (processHtml.isSplitPages()) {
            StringBuilder html = new StringBuilder();
            writeFinalFooter(html, processHtml.getPages().size());
            writer.write(html.toString());
        }


        writer.write("\r\n");

        if (fullFile) {
            // turn off the position absolute div for top margin
            if (processHtml.getUseTemplatePageWidth() && processHtml.getCssType() != 1)
                writer.write("</div>");

            writer.write("</body>\r\n</html>\r\n");
        }

        writer.flush();
    }


    /**
     * We got an end of line element - we only pay attention to the "break" ones. For these we
     * write a line break.
     *
     * @param ele - the end of line element we got.
     * @throws java.io.IOException - thrown writing to the output stream.
     */
    @Override
    public void visitEoln(ElementEoln ele) throws IOException {
        // Only break kind 1 writes a line break, and spec 6 uses the self-closing XHTML form.
        if (ele.getBreakKind() == 1) {
            if (processHtml.getSpec() == 6)
                writer.write("<br/>");
            else
                writer.write("<br>");
        }
    }

    private int fieldDepth;
    private boolean writeFieldsAsFields = true;

    @Override
    public void visitField(ElementField ele) throws IOException, OutputLimitationException {
        // A form field written as a control raises fieldDepth, so its contents are skipped until
        // the field end. Other known fields are skipped the same way; only unknown fields have
        // their contents written.
        if (writeFieldsAsFields && ele instanceof IElementForm) {
            IElementForm ie = (IElementForm) ele;
            if (writeFormControl(ie)) {
                fieldDepth++;
                return;
            } else {
                Diagnostics.assertion();
            }
        }
        if (!ele.isUnknown()) {
            Diagnostics.assertion();
            fieldDepth++;
            return;
        }
    }

    @Override
    public void visitFieldEnd(ElementFieldEnd ele) throws IOException, OutputLimitationException {
        if (fieldDepth > 0)
            fieldDepth--;
    }

    @Override
    public void visitLink(ElementLink ele) throws IOException {
        // Kind 1 is a link to an anchor in this document, written with a leading '#'.
        String linkStart = (ele.getKind() == 1)
                ? "<a href=\"#" + escapeAttribute(ele.getTarget()) + "\">"
                : "<a href=\"" + escapeAttribute(ele.getTarget()) + "\">";
        writer.write(linkStart);
        // The pushed tag carries the actual <a> start, so closing and reopening it around another
        // tag writes the same href again.
        pushTag(new HtmTag(linkTag, linkStart));
    }

    @Override
    public void visitLinkEnd(ElementLinkEnd ele) throws IOException {
        // Passing true reopens any tags that were closed above the link.
        closeTags(HtmTag.LINK, true);
    }

    @Override
    public void visitMark(ElementMark ele) throws IOException {
        // Marks share the LINK id, so they are closed the same way as links.
        String linkStart = "<a name=\"" + escapeAttribute(ele.getName()) + "\">";
        writer.write(linkStart);
        pushTag(new HtmTag(linkTag, linkStart));
    }

    @Override
    public void visitMarkEnd(ElementMarkEnd ele) throws IOException {
        closeTags(HtmTag.LINK, true);
    }


    private static final int[] imageTypes = {1, 5, 2};

    // dpi the images are rendered at, default 96 dpi
    private int defaultDpi = 96;

    @Override
    public void visitPict(ElementPict ele) throws IOException {
        // A picture with an XML node is written as that XML, with no img tag.
        if (ele.getXmlNode() != null) {
            Diagnostics.assertion();
            try {
                String s = ele.getXmlNode().toXml(true);
                writer.write(s);
            } catch (TinyException e) {
                throw new IOException("Error converting image SVG to XML to write out", e);
            }
            return;
        }

        String pict;
        pict=resolveImageSource(ele);

        writer.write("<br>");
        writer.write("<img src=\"");
        writer.write(pict+"\"");

        // Codes other than 'c', 'l' and 'r' write no align attribute.
        switch (ele.getAlignment().getCode()) {
            case 'c':
                writer.write("align =\"middle\"");
                break;
            case 'l':
                writer.write("align =\"left\"");
                break;
            case 'r':
                writer.write("align =\"right\"");
                break;
        }

        // Width and height are twips scaled to pixels.
        writer.write(" width=\"" + css.scaleTwips(ele.getWidth(), resolutionDpi) + "\" height=\"" +
                css.scaleTwips(ele.getHeight(), resolutionDpi) + "\" />");
        writer.write("<br>");
    }

    /**
     * An entry already in htmlImages at this picture id with a name or encoded data is reused.
     * Otherwise the bitmap is converted at defaultDpi to the element's size. It is then embedded
     * as a data URI, written to a new file under the file path, or given a name for the caller to
     * save. The list is padded up to the id as needed.
     */
    protected String resolveImageSource(ElementPict ele) throws IOException {
        String filename;
        if ((ele.getId() < htmlImages.size()) && (StringUtils.isNotEmpty(((HtmlImage) htmlImages.get(ele.getId())).getName())
                || StringUtils.isNotEmpty(((HtmlImage) htmlImages.get(ele.getId())).data.getEncodedData()))) {
            // user duplicating image setting
            HtmlImage inf = (HtmlImage) htmlImages.get(ele.getId());
            if (processHtml.isEmbedImages()) {
                filename = "data:image/png;base64," + inf.data.getEncodedData();
            } else {
                // With a file path, the src is the html path plus the bare file name. E.g. html
                // path "img" and name "/tmp/out/p1.png" give "img/p1.png".
                if (processHtml.getFilePath() != null) {
                    File f = new File(inf.getName());
                    filename = processHtml.getHtmlPath() + '/' + f.getName();
                } else
                    filename = inf.getName();
            }
        } else {
            DocHeader.PictData obj = document.getHeader().getPicture(ele.getCache());

            FullImage fi2 = ImageHandler.bitmapToBitmap(obj.getData(), obj.getFormat2(), imageTypes, defaultDpi, defaultDpi, ele.getWidth(), ele.getHeight());

            // XHTML must have proper attributes
            String ext = HtmlImage.typeToStr(fi2.getFormat());

            if (processHtml.isEmbedImages()) {
                while (ele.getId() >= htmlImages.size())
                    htmlImages.add(new HtmlImage(true));
                HtmlImage inf = (HtmlImage) htmlImages.get(ele.getId());
                inf.data.setBitmapType(fi2.getFormat());
                inf.data.writeData(fi2.getData());
                filename = "data:image/png;base64," + inf.data.encodeToBase64(fi2.getData());
            } else {
                if (processHtml.getFilePath() != null) {
                    while (ele.getId() >= htmlImages.size())
                        htmlImages.add(new HtmlImage(""));
                    File file;
                    HtmlImage inf = (HtmlImage) htmlImages.get(ele.getId());
                    StringBuffer prefix = new StringBuffer(processHtml.getFilePrefix() == null ? "" : processHtml.getFilePrefix());
                    while (prefix.length() < 3) prefix.append('a');
                    try {
                        file = EnvUtils.createTempFileIn(processHtml.getFilePath(), prefix.toString(), "." + ext);
                    } catch (IOException exp) {
                        throw new IOException(exp.getMessage() + " - " + processHtml.getFilePath());
                    }
                    // The entry keeps the absolute path, while the src uses the html path and the
                    // bare file name.
                    inf.data.setName(file.getAbsolutePath());
                    inf.data.setBitmapType(fi2.getFormat());
                    filename = processHtml.getHtmlPath() + '/' + file.getName();
                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(fi2.getData());
                    fos.close();
                } else {
                    // Names are built from the html path, prefix, index and extension. A '/' is
                    // added only when the path is not empty and has no trailing separator. Path
                    // "img", prefix "rpt", index 3 and "png" give "img/rpt3.png"; an empty path
                    // gives "rpt3.png"; no path gives "image3.png". Only entries created here get
                    // a name.
                    while (ele.getId() >= htmlImages.size()) {
                        htmlImages.add(new HtmlImage());
                        HtmlImage inf = (HtmlImage) htmlImages.get(htmlImages.size() - 1);
                        if (processHtml.getHtmlPath() != null) {
                            if (processHtml.getHtmlPath().length() != 0
                                    && !processHtml.getHtmlPath().endsWith("/") && !processHtml.getHtmlPath().endsWith("\\"))
                                inf.data.setName(processHtml.getHtmlPath() + '/' +
                                        (processHtml.getFilePrefix() == null ? "" : processHtml.getFilePrefix())
                                        + (htmlImages.size() - 1) + "." + ext);
                            else
                                inf.data.setName(processHtml.getHtmlPath() +
                                        (processHtml.getFilePrefix() == null ? "" : processHtml.getFilePrefix())
                                        + (htmlImages.size() - 1) + "." + ext);
                        } else
                            inf.data.setName("image" + (htmlImages.size() - 1) + "." + ext);
                    }
                    HtmlImage inf = (HtmlImage) htmlImages.get(ele.getId());
                    filename = inf.getName();
                    inf.data.setBitmapType(fi2.getFormat());
                    inf.data.writeData(fi2.getData());
                }
            }
        }
        return filename;
    }

    // hex string of the value, padded with a leading zero when it has fewer than two digits
    protected String toHexByte(int value) {
        // E.g. 10 gives "0a" and 255 gives "ff".
        String hex = Integer.toHexString(value);
        if (hex.length() == 2)
            return hex;
        return "0" + hex;
    }

    @Override
    public void visitTab(ElementTab ele) throws IOException {
        // E.g. 1440 twips gives 12 characters and 720 gives 6. Anything under 120 twips would give
        // 0, so it is raised to 1.
        int cnt = ele.getWidth() * 12 / 1440;      // 1440 twips/inch
        if (cnt < 1) cnt=1;
        String tab;
        switch (ele.getTabStop().getLeader()) {
            case '.':
                tab = ".";
                break;
            case '-':
                tab = "-";
                break;
            case '_':
                tab = "_";
                break;
            case '\'':
                tab = "&middot;";
                break;
            default:
                tab = "&nbsp;";
                break;
        }

        while (cnt-- > 0)
            writer.write(tab);
    }

    @Override
    public void visitDisplay(ElementDisplay ele) throws IOException {
        writeEscaped(ele.getText());
        atPageStart = false;
    }

    /**
     * Returns false and writes nothing when the control cannot be resolved against the current
     * paragraph. The control's name is written as both its name and its id.
     */
    private boolean writeFormControl(IElementForm ele) throws IOException {
        if (ele.resolve(currentPara) == null)
            return false;

        if (ele instanceof IElementFormText) {
            IElementFormText efft = (IElementFormText) ele;
            writer.write( "<input name='" + escapeAttribute(efft.getName()) + "' type='text' id='" + escapeAttribute(efft.getName()) +"'");
            // The value attribute is written only for non-null text, and maxlength only when it is
            // positive.
            if (efft.getText() != null)
                writer.write(" value='" + escapeAttribute(efft.getText()) +"'");
            if (efft.getMaxLength() > 0)
                writer.write(" maxlength='" + efft.getMaxLength() +"'");
            writer.write( "/>");

        } else if (ele instanceof IElementFormDropDown) {
            IElementFormDropDown eff = (IElementFormDropDown) ele;
            writer.write( "<select name='" + escapeAttribute(eff.getName()) + "' id='" + escapeAttribute(eff.getName()) +"'>");
            for (int i=0; i<eff.getItems().length; i++) {
                // Only the item at the selected index is marked selected; an index outside the
                // items selects none.
                if (i != eff.getSelectedIndex())
                    writer.write( "<option>" + escapeAttribute(eff.getItems()[i]) + "</option>");
                else
                    writer.write( "<option selected='selected'>" + escapeAttribute(eff.getItems()[i]) + "</option>");
            }
            writer.write( "</select>");

        } else if (ele instanceof IElementFormCheckBox) {
            IElementFormCheckBox efc = (IElementFormCheckBox) ele;
            writer.write( "<input name='" + escapeAttribute(efc.getName()) + "' type='checkbox' id='" + escapeAttribute(efc.getName()) +"'");
            if (efc.isChecked())
                writer.write( " checked='CHECKED'");
            writer.write( "/>");
        }

        return true;
    }

    // encodes the html special characters of a value written into an attribute or element text
    private static String escapeAttribute(String value) {
        // A null value becomes the text "null". Both quote kinds are escaped so the result fits
        // attributes quoted either way, as this class writes both.
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(ch); break;
            }
        }
        return sb.toString();
    }


    /**
     * Shape drawer destination.
     */
    private SvgGraphics shapeBuffer;

    /**
     * Tracks the depth of nested shapes. Zero when not inside a shape.
     * This is incremented when {@link #startShape} is called, and decremented when
     * {@link #endShape} is called. The buffer is written out when the depth returns to zero.
     */
    private int shapeDepth = 0;

    /**
     * Nested shapes draw into the one SvgGraphics made by the outermost shape, so only its width
     * and height size the canvas.
     */
    private SvgGraphics startShape(int width, int height) {
        shapeDepth++;
        if (shapeBuffer == null)
            shapeBuffer = new SvgGraphics(width, height);
        return shapeBuffer;
    }

    private void endShape() throws IOException {
        shapeDepth--;
        // The SVG is written only when the outermost shape or group ends.
        if (shapeDepth == 0) {
            writer.write(shapeBuffer.getSvgString());
            shapeBuffer = null;
        }
    }

    @Override
    public void visitShape(ElementShape ele) throws IOException, OutputLimitationException, TinyException {
        SvgGraphics imageGraph;
        int width = LengthUnits.twipsToEmu(ele.getWidth());
        int height = LengthUnits.twipsToEmu(ele.getHeight());

        imageGraph=startShape(width, height);
        ShapeDrawer shapeDrawer = ShapeDrawer.select(ele, document.getHeader().getTheme());
        shapeDrawer.draw(imageGraph);
    }

    @Override
    public void visitShapeEnd(ElementShapeEnd ele) throws IOException, OutputLimitationException, TinyException {
        endShape();
    }

    @Override
    public void visitGroupShape(ElementGroupShape ele) throws IOException, OutputLimitationException, TinyException {
        startShape(LengthUnits.twipsToEmu(ele.getWidth()), LengthUnits.twipsToEmu(ele.getHeight()));
    }

    @Override
    public void visitGroupShapeEnd(ElementGroupShapeEnd ele) throws IOException, OutputLimitationException, TinyException {
        endShape();
    }



    /**
     * Opens a tag only for properties that turn on compared with currentChar; properties already
     * on keep their open tag. Tags are pushed before currentChar is updated, so each stateful
     * tag's snapshot holds the style from before it. writeCharCloseTags closes in the reverse of
     * this order so the tags nest.
     */
    protected void writeCharOpenTags(ElementChar ele) throws IOException {
        if (ele.isBold() && !currentChar.isBold()) {
            StringBuilder html = new StringBuilder();
            openTag(html, ele, boldTag, 0);
            writer.write(html.toString());
            pushTag(boldTag);
        }

        if (ele.isItalic() && !currentChar.isItalic()) {
            StringBuilder html = new StringBuilder();
            openTag(html, ele, italicTag, 0);
            writer.write(html.toString());
            pushTag(italicTag);
        }

        if (ele.getUnderline().getType() != 0 && currentChar.getUnderline().getType() == 0) {
            StringBuilder html = new StringBuilder();
            openTag(html, ele, underlineTag, 0);

            writer.write(html.toString());
            pushTag(underlineTag);
        }

        if (ele.getStrike() != 0 && currentChar.getStrike() == 0) {
            StringBuilder html = new StringBuilder();
            openTag(html, ele, strikeTag, 0);
            writer.write(html.toString());
            pushTag(strikeTag);
        }


        if (ele.getScript() == 2 && currentChar.getScript() != 2) {
            StringBuilder html = new StringBuilder();
            openTag(html, ele, subscriptTag, 2);
            writer.write(html.toString());
            pushTag(subscriptTag);
        }

        if (ele.getScript() == 1 && currentChar.getScript() != 1) {
            StringBuilder html = new StringBuilder();
            openTag(html, ele, superscriptTag, 2);
            writer.write(html.toString());
            pushTag(superscriptTag);
        }

        // currentChar then takes all of ele's properties, including ones that no tag reflects.
        currentChar.copyFrom(ele);
        currentChar.setParent(ele.getParent());
    }

    /**
     * Write the close tag for the attributes that are changing - but don't change state (caller will as necessary).
     *
     * @param ele - the character we are changing formats to.
     * @throws IOException - thrown if any I/O errors.
     */
    protected void writeCharCloseTags(ElementChar ele) throws IOException {
        if (currentChar.getScript() == 1 && ele.getScript() != 1) {
            // closeTags with true reopens the tags that were above the closed one.
            closeTags(HtmTag.SUPERSCRIPT, true);
        }

        if (currentChar.getScript() == 2 && ele.getScript() != 2) {
            closeTags(HtmTag.SUBSCRIPT, true);
        }


        // A strike or underline changing from one nonzero kind to another keeps its tag open.
        if (currentChar.getStrike() != ele.getStrike() && ele.getStrike() == 0) {
            closeTags(HtmTag.STRIKE, true);
        }

        if (currentChar.getUnderline().getType() != ele.getUnderline().getType() && ele.getUnderline().getType() == 0) {
            closeTags(HtmTag.UNDERLINE, true);
        }


        if (currentChar.isItalic() && !ele.isItalic()) {
            closeTags(HtmTag.ITALIC, true);
        }

        if (currentChar.isBold() && !ele.isBold()) {
            closeTags(HtmTag.BOLD, true);
        }
    }

    /**
     * Writes out the open tag and fills in the style as necessary.
     *
     * @param writer  - where the tag will be written.
     * @param ele     - the element with the formatting details.
     * @param tag     - the HTML tag ID.
     * @param minProp - the first property we need write a span.
     */
    protected void openTag(StringBuilder writer, ElementChar ele, HtmTag tag, int minProp) {
        // The writer here is the StringBuilder parameter, not the output field. The last '>' of
        // the open html is dropped so a style attribute can go in, e.g. "<b>" becomes <b
        // style="..."> when the style is not empty. Only tags whose open html contains '>' may be
        // passed.
        writer.append(tag.openHtml.substring(0, tag.openHtml.lastIndexOf(">")));
        StringBuilder style = new StringBuilder();
        appendCharStyle(ele, style, false, minProp);
        String s = style.toString();
        if (!s.isEmpty())
            writer.append(" style=\"").append(s).append("\"");
        writer.append(">");
    }

    protected void appendCharStyle(ElementChar ele, StringBuilder sb, boolean minimal) {
        appendCharStyle(ele, sb, minimal, 0);
    }

    /**
     * Adds nothing here, so openTag writes the bare open tag.
     */
    protected void appendCharStyle(ElementChar ele, StringBuilder sb, boolean minimal, int minProp) {
    }

    protected void writeEscaped(String text) throws IOException {
        // hidden text is not written
        if (!currentChar.isHidden()) {
            for (int i = 0; i < text.length(); i++) {
                switch (text.charAt(i)) {
                    case '&':
                        writer.write("&amp;");
                        break;
                    case '<':
                        writer.write("&lt;");
                        break;
                    case '>':
                        writer.write("&gt;");
                        break;
                    case '\"':
                        writer.write("&quot;");
                        break;
                    // With a non-utf-8 charset and a font of charset 0, only the low byte is
                    // written, e.g. U+0141 is written as 0x41.
                    default:
                        // if not using utf8 & not a valid char
                        if (!isUtf8 && document.getHeader().getFontAt(currentChar.getFont().getIndex()).getCharset() == 0)
                            writer.write(text.charAt(i) & 0xff);
                        else
                            writer.write(text.charAt(i));
                        break;
                }
            }
        }
    }

    // maps a font size to an html size level (1-7)
    protected int toHtmlSizeLevel(int fontSize) {
        // E.g. 22 gives 2, 24 gives 3 and 100 gives 7.
        if (fontSize < 20) return 1;
        else if (fontSize < 24) return 2;
        else if (fontSize < 32) return 3;
        else if (fontSize < 48) return 4;
        else if (fontSize < 64) return 5;
        else if (fontSize < 80) return 6;
        else return 7;
    }


    /**
     * This is a temporary pair of items that are pushed on and popped off of the stack.
     * The stack is a stack of tags and a current character style state.
     */
    protected class TagChairPair {
        HtmTag tag;
        ElementChar styleChar;

        /**
         * Only stateful tags snapshot currentChar at push time. closeTags restores this snapshot
         * for stateful tags other than bold, italic, underline, strike and the scripts.
         */
        public TagChairPair(HtmTag ht) {
            tag = ht;
            if (ht.stateful) {
                styleChar = new ElementChar(currentChar);
                styleChar.setParent(currentChar.getParent());
            } else
                styleChar = null;
        }
    }

    /**
     * An html tag: its id, the html to open it and the html to close it.
     */
    protected static class HtmTag {
        /**
         * NONE is used by both the plain bottom tag and the header marker tag, so closing NONE
         * stops at the newest of them.
         */
        protected static final int NONE = 4;
        protected static final int BOLD = 1;
        protected static final int CENTER = 2;
        protected static final int DIV = 3;
        protected static final int FONT = 5;
        protected static final int ITALIC = 6;
        protected static final int LIST_ITEM = 7;
        protected static final int ORDERED_LIST = 8;
        protected static final int PARAGRAPH = 9;
        protected static final int SPAN = 10;
        protected static final int STRIKE = 11;
        protected static final int SUBSCRIPT = 12;
        protected static final int SUPERSCRIPT = 13;
        protected static final int TABLE = 14;
        protected static final int CELL = 15;
        protected static final int ROW = 16;
        protected static final int UNORDERED_LIST = 17;
        protected static final int UNDERLINE = 18;
        protected static final int LINK = 19;

        int id;
        String openHtml;
        String closeHtml;

        /**
         * Set true if this tag is part of the state (like bold/italic) set false if it needs
         * to be closed and/or copied to open new tags.
         */
        boolean stateful;

        /**
         * Create a new HtmTag - the id is the tag kind. OpenHtml is what to put
         * before the text and closeHtml is what to put afterwards. Stateful says if the tag is
         * part of the state (reflects how the rest of the text is) or not.
         */
        HtmTag(int id, String openHtml, String closeHtml, boolean stateful) {
            this.id = id;
            this.openHtml = openHtml;
            this.closeHtml = closeHtml;
            this.stateful = stateful;
        }

        /**
         * Copies the id, close html and statefulness but takes a new open html, for links and
         * marks whose start depends on the target.
         */
        HtmTag(HtmTag other, String openHtml) {
            this.id = other.id;
            this.openHtml = openHtml;
            this.closeHtml = other.closeHtml;
            this.stateful = other.stateful;
        }

        @Override
        public String toString() {
            return openHtml + "." + closeHtml;
        }
    }

    /**
     * Close all the tags up to AND INCLUDING the tag with the given id.
     * This will also restore the character style that was current when those tags were opened.
     *
     * @param tagId    - the ID of the INCLUSIVE LAST TAG TO CLOSE.
     * @param writeNow - if true, reopen the tags closed above it now - else return them.
     * @return the tags closed above the tag, or null if they were reopened.
     * @throws IOException thrown if IOException writing HTML
     */
    protected ListWrapper closeTags(int tagId, boolean writeNow) throws IOException {
        // Searches newest to oldest for the id. If it is not on the stack, nothing is written and
        // an empty list is returned.
        ListWrapper closeTags = new ListWrapper();

        // see if tag in list to close...
        ListIterator iter = tagStack.listIterator(tagStack.size());
        boolean found = false;
        while (iter.hasPrevious()) {
            if (((TagChairPair) iter.previous()).tag.id == tagId) {
                found = true;
                break;
            }
        }

        // not found at all? don't pop and push
        if (!found)
            return closeTags;

        ElementChar styleChar = null;
        // Every popped tag's close html is written, up to and including the newest tag with the
        // id. The tags above it are collected for reopening.
        while (!tagStack.isEmpty()) {
            TagChairPair stackVal = (TagChairPair) tagStack.removeNewest();
            writer.write(stackVal.tag.closeHtml);

            // if we're burning a tag and it is part of the style then it's no longer on.
            if (stackVal.tag.stateful) {
                // Bold, italic, underline, strike and script are turned off directly. Other
                // stateful tags restore their snapshot, and since popping goes newest first, the
                // oldest popped snapshot wins.
                switch (stackVal.tag.id) {
                    case HtmTag.BOLD:
                        currentChar.setBold(ToggleProp.OFF);
                        break;
                    case HtmTag.ITALIC:
                        currentChar.setItalic(ToggleProp.OFF);
                        break;
                    case HtmTag.UNDERLINE:
                        currentChar.setUnderline(new UnderlineProperty(0));
                        break;
                    case HtmTag.STRIKE:
                        currentChar.setStrike(0);
                        break;
                    case HtmTag.SUBSCRIPT:
                    case HtmTag.SUPERSCRIPT:
                        currentChar.setScript(0);
                        break;
                    default:
                        styleChar = stackVal.styleChar;
                        break;
                }
            }

            if (stackVal.tag.id == tagId)
                break;

            closeTags.addItem(stackVal);
        }

        // reset the style if changed
        if (styleChar != null) {
            currentChar.copyFrom(styleChar);
            currentChar.setParent(styleChar.getParent());
        }

        // With writeNow false, the caller gets the closed tags back and must reopen them if it
        // wants them.
        if (!writeNow)
            return closeTags;

        writeCloseTags(closeTags);
        return null;
    }

    /**
     * Reopens the saved tags and pushes them back on the tag stack.
     *
     * @param copyTags - the ArrayList of tags to (re)write.
     */
    protected void writeCloseTags(ListWrapper copyTags) throws IOException {
        // Reopened tags are pushed again, so stateful ones snapshot the style current at this
        // point.
        while (!copyTags.isEmpty()) {
            TagChairPair stackVal = (TagChairPair) copyTags.removeNext();
            writer.write(stackVal.tag.openHtml);
            pushTag(stackVal.tag);
        }
    }

    /**
     * Push the tag onto the stack and create the char style for the push (i.e., await closing the tag).
     */
    protected void pushTag(HtmTag tag) {
        tagStack.add(new TagChairPair(tag));
    }
}
