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

import net.evsavo.document.DequeList;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.element.CheckableElement;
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
import net.evsavo.document.element.NamedElement;
import net.evsavo.document.element.ListControl;
import net.evsavo.document.element.TextFormField;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.content_control.ElementContentControlEnd;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.field.ElementFieldEnd;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.document.Property;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.FileHelper;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OutputBuilder;
import net.evsavo.util.CharsetUtil;
import net.evsavo.util.FullImage;
import net.evsavo.xmlreport.ProcessHtml;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.commons.io.output.StringBuilderWriter;
import org.apache.commons.lang.StringUtils;

/**
 * Base class for HTML generation. Includes HTML tagging for most common report items.
 *
 */
public class HtmlOutputBuilder extends OutputBuilder {


    //--------------------------------------------------------------------------------------------
    //
    // Data declarations
    //
    //--------------------------------------------------------------------------------------------
    // HTML tag that does nothing but keep the stack pos for something.
    protected static final HtmTag emptyTag = new HtmTag(4, "", "", false);
    /**
     * Id 19 is shared by links and bookmark marks. Both push a copy carrying their own open tag,
     * so closeTags(19, true) ends either and can reopen it.
     */
    protected static final HtmTag linkEndTag = new HtmTag(19, "", "</a>", false);
    /**
     * Character tags pass true, so their stack entry records the character state and closeTags
     * undoes the attribute on close.
     */
    protected static final HtmTag boldTag = new HtmTag(1, "<b>", "</b>", true);
    protected static final HtmTag italicTag = new HtmTag(6, "<i>", "</i>", true);
    /**
     * Tags with an empty open string have their start tag, with attributes, written by the caller;
     * only the close string is kept here.
     */
    protected static final HtmTag divEndTag = new HtmTag(3, "", "</div>", false);
    protected static final HtmTag spanTag = new HtmTag(10, "", "</span>", true);
    protected static final HtmTag fontTag = new HtmTag(5, "", "</font>", true);
    protected static final HtmTag centerTag = new HtmTag(2, "<center>", "</center>", false);
    protected static final HtmTag paragraphTag = new HtmTag(9, "<p>", "</p>", false);
    /**
     * Shares id 9 with paragraphTag. When this is the default paragraph tag, closing id 9 ends a
     * paragraph with <br>.
     */
    protected static final HtmTag lineBreakTag = new HtmTag(9, "", "<br>", false);
    protected static final HtmTag tableTag = new HtmTag(14, "<table>", "</table>", false);
    protected static final HtmTag rowTag = new HtmTag(16, "<tr>", "</tr>", false);
    protected static final HtmTag cellTag = new HtmTag(15, "<td>", "</td>", false);
    protected static final HtmTag orderedListTag = new HtmTag(8, "<ol>", "</ol>", false);
    protected static final HtmTag unorderedListTag = new HtmTag(17, "<ul>", "</ul>", false);
    protected static final HtmTag listItemTag =
            new HtmTag(7, "<li>", "</li>", false);
    protected static final HtmTag superscriptTag =
            new HtmTag(13, "<sup>", "</sup>", true);
    protected static final HtmTag subscriptTag =
            new HtmTag(12, "<sub>", "</sub>", true);
    protected static final HtmTag underlineTag =
            new HtmTag(18, "<u>", "</u>", true);
    protected static final HtmTag strikeTag =
            new HtmTag(11, "<s>", "</s>", true);
    /**
     * All headings share id 9 with paragraphs, so closing a paragraph closes an open heading the
     * same way.
     */
    protected static final HtmTag heading1Tag =
            new HtmTag(9, "", "</h1>", false);
    protected static final HtmTag heading2Tag =
            new HtmTag(9, "", "</h2>", false);
    protected static final HtmTag heading3Tag =
            new HtmTag(9, "", "</h3>", false);
    protected static final HtmTag heading4Tag =
            new HtmTag(9, "", "</h4>", false);
    protected static final HtmTag heading5Tag =
            new HtmTag(9, "", "</h5>", false);
    protected static final HtmTag heading6Tag =
            new HtmTag(9, "", "</h6>", false);
    protected static final HtmTag heading7Tag =
            new HtmTag(9, "", "</h7>", false);
    protected static final HtmTag heading8Tag =
            new HtmTag(9, "", "</h8>", false);
    protected static final HtmTag heading9Tag =
            new HtmTag(9, "", "</h9>", false);
    private static final int[] bitmapTypes = {1, 5, 2};


    //--------------------------------------------------------------------------------------------
    //
    // Data declarations
    //
    //--------------------------------------------------------------------------------------------

    protected static HtmTag defaultParagraphTag = new HtmTag(9, "<p>", "</p>", false);
    protected BufferedWriter writer;            // output writer
    protected BufferedWriter cellWriter;        // writer restored at the end of the cell (null == not buffering a cell)
    protected BufferedWriter savedWriter;            // writer saved while a header is written
    protected StringBuilderWriter headerBuffer;
    protected boolean inHeader = false;
    protected ByteArrayOutputStream pageBuffer; // buffer for current output page (if paginated)
    protected StringWriter cellBuffer;          // buffer holding the text of the current cell
    protected Document document;
    protected ElementChar currentChar;
    protected ElementPara currentPara;
    protected DequeList tagStack;               // stack of open tags
    protected ProcessHtml processor;            // process control
    protected Stack tableStack = new Stack();
    protected ElementRow currentRow;            // row we are currently writing (valid only if in table)
    protected boolean pendingNbsp;              // true if "&nbsp;" is written into a cell before it is closed

    protected boolean fullFile;                 // if true, the HTML should be a full file w/ all tags
    protected int pixelDpi = 96;                // convert twips to pixels
    protected String charsetName = "utf-8";     // name to use for charset
    protected boolean utf8 = true;              // true to use UTF8 conversion
    /**
     * Kept equal to tableStack's size; visitTableEnd pops the stack down to this count.
     */
    protected int tableDepth = 0;               // nested table count (1 for main level table)


    //--------------------------------------------------------------------------------------------
    //
    // HTML image generation
    //
    //--------------------------------------------------------------------------------------------

    // ArrayList of HtmlImage values, indexed by picture number
    ArrayList htmlImages = null;

    private int imageDpi = 96;


    //--------------------------------------------------------------------------------------------
    //
    // Form Fields
    //
    //--------------------------------------------------------------------------------------------

    private int fieldDepth;
    /**
     * While either depth is nonzero, acceptsElement rejects everything except the matching end
     * element.
     */
    private int contentControlDepth; // content control	depth
    private boolean writeFieldsAsFields = true;


    //--------------------------------------------------------------------------------------------
    //
    // Headers and footers
    //
    //--------------------------------------------------------------------------------------------

    protected String[] cssTypes = new String[8]; // saved header/footer html (normal/first/odd/even)
    /**
     * Slots 0-3 of cssTypes hold headers and 4-7 hold footers, each as normal, first, odd, even,
     * matching writePageStyle and writePageEndStyle. getHeaderInd() must therefore be in 0..7.
     */
    protected int headerIndex;

    //--------------------------------------------------------------------------------------------
    //
    // Operations
    //
    //--------------------------------------------------------------------------------------------

    /**
     * Create the basic (virtual) HTML object. Called by derived classes.
     *
     * @param document    document to process.
     * @param stream      stream to write output to.
     * @param processor   process control.
     */
    protected HtmlOutputBuilder(Document document, OutputStream stream, ProcessHtml processor)
            throws IOException, OutputLimitationException {
        this.document = document;
        this.processor = processor;

        // Must run before any writer is created, because the writers are built with charsetName.
        initCharset();

        // In split mode each page gets its own in-memory buffer, added to processor.getPages()
        // before anything is written. That list's size is later used as the current page number.
        if (this.processor.isSplitPages()) {
            pageBuffer = new ByteArrayOutputStream();
            if (this.processor.getPages() == null)
                throw new NullPointerException("pages ArrayList in ProcessHtml object passed into " +
                        "OutputBuilder constructor must be initialized");
            this.processor.getPages().add(pageBuffer);
            writer = new BufferedWriter(FileHelper.createWriter(pageBuffer, charsetName));
        }
        else
            writer = new BufferedWriter(FileHelper.createWriter(stream, charsetName));
    }

    /**
     * Set up the charset conversion.
     */
    private void initCharset() {
        // Value 2 forces UTF-8 and value 3 takes the document codepage. Value 1 takes the document
        // codepage only when the spec is 1. Any other value is passed to CharsetUtil as a
        // codepage.
        switch (processor.getCharset()) {
            case 1:
                // get charset name based on processor spec.
                if (processor.getSpec() == 1)
                    charsetName = CharsetUtil.toCharsetName(document.getHeader().getCodepage());
                else
                    charsetName = "utf-8";
                break;

            case 2:
                charsetName = "utf-8";
                break;

            case 3:
                charsetName = CharsetUtil.toCharsetName(document.getHeader().getCodepage());
                break;

            default:
                charsetName = CharsetUtil.toCharsetName(processor.getCharset());
        }

        // determine if this should be sent to output stream as multi-byte UTF8 sequence.
        utf8 = charsetName.equals("utf-8");
    }

    /**
     * Start building the document.
     *
     * @throws IOException if problem accessing destination or temp file.
     */
    protected void start() throws IOException, OutputLimitationException, TinyException {
        // A non-numeric default.image.dpi makes Integer.parseInt throw NumberFormatException. An
        // absent or empty value keeps 96.
        String dpi = EvsavoReports.getProperty("default.image.dpi");
        if (dpi != null && dpi.length() > 0)
            imageDpi = Integer.parseInt(dpi);

        // control whether fields are written as form controls (or just as data)
        String str = EvsavoReports.getProperty("report.write-fields-as-fields");
        // Only "false", ignoring case and surrounding spaces, turns form-control output off; any
        // other non-empty value turns it on.
        if (str != null && str.length() > 0)
            writeFieldsAsFields = !str.toLowerCase().trim().equals("false");

        fullFile = processor.isFullFile();

        htmlImages = processor.getImageNames();

        // The stack and its bottom id-4 sentinel must exist before anything calls closeTags.
        // endDocument closes down to this sentinel.
        tagStack = new DequeList();
        openTag(emptyTag);

        currentChar = new ElementChar(new ElementPara(document));
        currentPara = null;

        // defaultParagraphTag is static, so this choice applies to every builder instance,
        // including ones already running.
        if (processor.getCssType() == 1)
            defaultParagraphTag = lineBreakTag;
        else
            defaultParagraphTag = paragraphTag;
        // Called last, after fullFile and the paragraph tag are set, because writeHtmlHead reads
        // fullFile.
        writeHead();
        pendingNbsp = true;
    }

    /**
     * True if the output is split into pages.
     *
     * @return whether the output is split into pages.
     */
    @Override
    protected boolean isEnabled() {
        return processor.isSplitPages();
    }

    /**
     * See if the builder will process the specified element. Elements inside a field or content control that
     * was written as a form control are skipped.
     *
     * @param elem the element to process.
     * @return true if builder will process visitX() argument, false to ignore call.
     * @throws IOException                   if a problem writing to stream.
     * @throws OutputLimitationException     if attempt to use feature not supported w/o desktop Microsoft product.
     */
    @Override
    public boolean acceptsElement(Element elem) throws IOException, OutputLimitationException {
        // Once a field's content is skipped, every element except a field end is rejected, so a
        // nested field start never reaches visitField.
        if (fieldDepth > 0 && !(elem instanceof ElementFieldEnd))
            return false;

        if (contentControlDepth > 0 && !(elem instanceof ElementContentControlEnd))
            return false;

        // Unless output is split into pages, only elements at context level 0 are written.
        return (processor.isSplitPages() || getContext().getState() == 0);
    }


    /**************************************************************************************
     *
     * 												Output buffer maintainence
     *
     **************************************************************************************/

    /**
     * Write the opening of the default page. For paged output, this is called at the start
     * of each page.
     *
     * @throws IOException if problem accessing destination or temp file.
     */
    private void writeHead() throws IOException, OutputLimitationException, TinyException {
        // The whole head is built first and written with a single write call.
        StringBuilder buf = new StringBuilder();
        writeHtmlHead(buf);
        writeEmbedInfo(buf);
        writeExtraHead(buf);
        writeBodyOpen(buf);
        writeExtraBody(buf);

        // start() calls this before any header has been visited, so page 1's header is written by
        // visitHeaderEnd, not here. Later pages use the buffer count as the page number: the
        // second buffer is page 2 and takes the even header if one was saved.
        if (processor.isSplitPages()) {
            int pageCount = processor.getPages().size();
            if (pageCount != 1) {
                writePageStyle(buf, pageCount);
            }
        }

        writer.write(buf.toString());
    }

    /**
     * Write head for html (including metadata) or nothing if !fullFile.
     *
     * @param buf write html data to StringBuilder, to be written after all string building is complete.
     *
     * @throws IOException if problem accessing destination.
     */
    protected void writeHtmlHead(StringBuilder buf) throws IOException {
        if (fullFile) {
            String sft = "";
            // Spec 1 gives HTML 2.0 and spec 6 gives XHTML, which adds a closing slash to the meta
            // tags through sft. Any other spec gives HTML 4.01.
            switch (processor.getSpec()) {
                case 1:
                    buf.append("<!DOCTYPE html PUBLIC \"-//IETF//DTD HTML 2.0//EN\">\r\n");
                    break;

                case 6:
                    buf.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" " +
                            "\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\r\n");
                    sft = "/";
                    break;

                default:
                    buf.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" " +
                            "\"http://www.w3.org/TR/html4/loose.dtd\">\r\n");
                    break;
            }

            // dir is written only for bidirectional documents, taken from the document's default
            // character direction.
            if (document.getHeader().isBidi())
                buf.append("<html dir='").append(
                            document.getHeader().getCharProps().getLtr().getValue() ? "LTR" : "RTL").append("'>\r\n");
            else
                buf.append("<html>\r\n");

            buf.append("<head>\r\n" +
                    "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=").append(charsetName).append("\"").append(sft).append('>').append("\r\n");
            if (processor.getLocale().getLanguage().length() > 0)
                buf.append("<meta http-equiv=\"Content-Language\" content=\"").append(processor.getLocale()
                                .getLanguage()).append("\"").append(sft).append('>').append("\r\n");

            if (document.getHeader().getTitle() != null && document.getHeader().getTitle().length() > 0)
                buf.append("<meta name=\"title\" content=\"").append(escapeAttr(document.getHeader().getTitle())).append(
                            "\"").append(sft).append('>').append("\r\n");
            if (document.getHeader().getSubject() != null && document.getHeader().getSubject().length() > 0)
                buf.append("<meta name=\"description\" content=\"").append(
                            escapeAttr(document.getHeader().getSubject())).append("\"").append(sft).append('>').append("\r\n");
            if (document.getHeader().getKeywords() != null && document.getHeader().getKeywords().length() > 0)
                buf.append("<meta name=\"keywords\" content=\"").append(escapeAttr(document.getHeader().getKeywords())).
                        append("\"").append(sft).append('>').append("\r\n");

            if (document.getHeader().getTitle() != null && document.getHeader().getTitle().length() > 0)
                buf.append("<title>").append(escapeAttr(document.getHeader().getTitle())).append("</title>\r\n");
        }
    }

    /**
     * Write the version info at top of html file.
     *
     * @param buf write html data to StringBuilder, to be written after all string building is complete.
     * @throws IOException if problem accessing destination.
     */
    private void writeEmbedInfo(StringBuilder buf) throws IOException {
        // write out our version. Can add other stuff if wanted.
        String embedInfo = EvsavoReports.getProperty("report.embed.info");
        // An absent property gives the default version comment and "off" writes nothing. Any other
        // value is written verbatim inside a comment.
        if (embedInfo == null) {
            buf.append("<!-- docforge ver: " + ProcessReport.getVersion() +
                    (SystemWrapper.isJSharp() ? " (.net)" : " (java)") + ", jvm: " +
                    System.getProperty("java.specification.version") +
                    ". os: " + System.getProperty("os.name") + ", osver: " + System.getProperty("os.version") +
                    ", user: " + ProcessReport.getCompany() + "-->\r\n");
        }
        else if (!embedInfo.equals("off"))
            buf.append("<!-- " + embedInfo + " -->\r\n");
    }

    /**
     * Adjust default head information. The base version does nothing.
     *
     * @param buf write html data to StringBuilder, to be written after all string building is complete.
     * @throws IOException if problem accessing destination.
     */
    protected void writeExtraHead(StringBuilder buf) throws IOException {
    }

    /**
     * Write body section opening tags.
     *
     * @param buf write html data to StringBuilder, to be written after all string building is complete.
     * @throws IOException if problem accessing destination or temp file.
     */
    protected void writeBodyOpen(StringBuilder buf) throws IOException, OutputLimitationException, TinyException {
        if (fullFile) {
            buf.append("</head>\r\n<body");

            writeBodyAttributes(buf);
            buf.append('>');

        }
    }

    /**
     * Write body tag attributes. The base version does nothing.
     *
     * @param buf write html data to StringBuilder, to be written after all string building is complete.
     *
     * @throws IOException if problem accessing destination or temp file.
     */
    protected void writeBodyAttributes(StringBuilder buf) throws IOException {

    }

    /**
     * can be overriden to add extra stuff in body area
     *
     * @param buf write html data to StringBuilder, to be written after all string building is complete.
     *
     * @throws IOException if problem accessing destination or temp file.
     */
    protected void writeExtraBody(StringBuilder buf) throws IOException {

    }

    /**
     * Write the saved header for the given page. The first, even and odd pages use their own header if one
     * was saved, otherwise the normal one.
     *
     * @param buf write html data to StringBuilder, to be written after all string building is complete.
     *
     * @param pageCount the page we are specifying
     * @throws IOException if problem accessing destination.
     */
    protected void writePageStyle(StringBuilder buf, int pageCount) throws IOException {
        // Page 1 uses slot 1 if saved, even pages slot 3 and odd pages slot 2. When the chosen
        // slot is empty, slot 0 is used, and if that is empty too nothing is written. Page 1
        // without a first-page header falls to the odd header before the normal one. Example: page
        // 4 with no even header uses slot 0.
        int cssType = 0;  // normal page


        // if we have a different head and foot, see if it is for this page (all other pages are normal pages)
        if (pageCount == 1 && cssTypes[1] != null)
            cssType = 1;

        else if (pageCount % 2 == 0 && cssTypes[3] != null)
            cssType = 3;

        else if (pageCount % 2 == 1 && cssTypes[2] != null)
            cssType = 2;


        if (cssTypes[cssType] != null)
            buf.append(cssTypes[cssType]);
    }

    /**
    *
    * Write the saved footer for the given page. The first, even and odd pages use their own footer if one
    * was saved, otherwise the normal one.
    *
    * @param buf write html data to StringBuilder, to be written after all string building is complete.
    * @param pageCount the page we are specifying
    * @throws IOException if problem accessing destination.
    */
   protected void writePageEndStyle(StringBuilder buf, int pageCount) throws IOException {
       // Same selection for footers, offset by 4: page 1 uses slot 5, even pages slot 7, odd pages
       // slot 6, otherwise slot 4.
       int cssType = 4;    // normal page

       // if we have a different head and foot, see if it is for this page (all other pages are normal pages)
       if (pageCount == 1 && cssTypes[5] != null)
           cssType = 5;

       else if (pageCount % 2 == 0 && cssTypes[7] != null)
           cssType = 7;

       else if (pageCount % 2 == 1 && cssTypes[6] != null)
           cssType = 6;

       if (cssTypes[cssType] != null)
           buf.append(cssTypes[cssType]);
   }

    /**************************************************************************************
     *
     * 													Elements
     *
     **************************************************************************************/


    /**
     * Process the header for the current document section.
     *
     * @param header header to process.
     * @throws IOException if problem accessing destination or temp file.
     * @throws OutputLimitationException     if attempt to use feature not supported w/o desktop Microsoft product.
     */
    @Override
    public void visitHeader(ElementHeader header) throws IOException, OutputLimitationException {
        super.visitHeader(header);


        // Header output is captured in headerBuffer instead of the page. The real writer is parked
        // in savedWriter until visitHeaderEnd. Headers cannot nest: a second header before the end
        // would park the header buffer instead.
        savedWriter = writer;
        headerBuffer = new StringBuilderWriter();
        writer = new BufferedWriter(headerBuffer);

        inHeader = true;

        // Placeholder only; it is replaced with the captured HTML when the header ends.
        cssTypes[header.getHeaderInd()] = "<hr />test header/footer<hr />";
        headerIndex = header.getHeaderInd();
        // A sentinel with id 4, so visitHeaderEnd's closeTags(4) closes only the tags opened
        // inside the header.
        openTag(new HtmTag(4, "", "", false));
    }

    /**
     * End the current header for a section.
     *
     * @param headerEnd header end element to process.
     * @throws IOException if problem accessing destination.
     * @throws OutputLimitationException     if attempt to use feature not supported w/o desktop Microsoft product.
     */
    @Override
    public void visitHeaderEnd(ElementHeaderEnd headerEnd) throws IOException, OutputLimitationException {
        super.visitHeaderEnd(headerEnd);

        if (inHeader)
        {
            closeTags(4, false);
            // Flushed before headerBuffer is read, so no header text is left in the
            // BufferedWriter.
            writer.flush();
            writer.close();
            headerBuffer.flush();
            headerBuffer.close();
            cssTypes[headerIndex] = headerBuffer.toString();
            writer = savedWriter;
            inHeader = false;

            // Unless the output element is of type 21, the saved header is written at once as page
            // 1's header.
            if (getContext().currentElement().getType() != Element.TYPE_HEADER)
            {
                StringBuilder buf = new StringBuilder();
                writePageStyle(buf, 1);
                writer.write(buf.toString());
            }
        }
    }

    /**
     * Process the start of a table.
     *
     * @param table the table to process.
     * @throws IOException if problem accessing destination or temp file.
     */
    @Override
    public void visitTable(ElementTable table) throws IOException {
        // write end of any paragraph.
        if (currentPara != null)
        {
            // A table ends the current paragraph. If that paragraph is a list item, the item is
            // closed first, then one list per level from the paragraph's level down to 0. Example:
            // level 2 closes three lists.
            if (currentPara.getListIndex().getValue() != -1) {
                closeTags(7, false);

                for (int i = -1, j = currentPara.getListLevel().getValue(); j > i; j--) {
                    if (document.getHeader().getSubListByIndex(currentPara.getListIndex().getValue(), j).isNumbers()) {
                        closeTags(8, false);
                    }
                    else {
                        closeTags(17, false);
                    }
                }
            }
            // close the previous paragraph.
            closeTags(9, false);
            writer.write("\r\n");
            currentPara = null;
        }

        // A nil top border gives border 0; otherwise its width in twips is converted to pixels.
        int border = table.getProps().getBorder().getTop().isNil() ? 0 : table.getProps().getBorder().getTop().getTrueWidth();
        writer.write("<table border=\"" + toPixels(border) +
                "\" cellpadding=\"" + toPixels(table.getProps().getPadding().getLeft()) + "\" ");
        // 'p' widths are in fiftieths of a percent, so 5000 gives width="100%". 'd' widths are
        // twips converted to pixels. Other types write no width.
        if (table.getProps().getWidth().getType().getValue() == 'p')
            writer.write("width=\"" + table.getProps().getWidth().getWidth().getValue() / 50 +
                    "%\" ");
        else if (table.getProps().getWidth().getType().getValue() == 'd')
            writer.write("width=\"" + toPixels(table.getProps().getWidth().getWidthTwips()) + "\" ");

        // bordercolor is written only when processor.isIE() is true.
        if (processor.isIE() && table.getProps().getBorder().getTop().getColor().isSet()) {
            DebugTrace.trace();
            writer.write("bordercolor=\"#" + table.getProps().getBorder().getTop().getColor().getRgbColor().getValue() + "\" ");
        }

        if (!document.getHeader().isBidi())
            writer.write(">");
        else if (table.getProps().getLtr().getValue())
           writer.write(" dir='LTR'>");
        else
            writer.write(" dir='RTL'>");
        openTag(tableTag);

        // tableDepth and tableStack grow together here and shrink together in visitTableEnd.
        tableDepth++;
        tableStack.push(table);
    }

    /**
     * Process an end of a table.
     *
     * @param tableEnd the table end to process.
     * @throws IOException if problem accessing destination or temp file.
     */
    @Override
    public void visitTableEnd(ElementTableEnd tableEnd) throws IOException {
        closeTags(14, false);
        tableDepth--;
        // Pops until the stack holds at most tableDepth entries.
        while (tableStack.size() > tableDepth)
            tableStack.pop();

        // Cleared so the cell holding this nested table is not padded with &nbsp; when it closes.
        pendingNbsp = false;
    }


    /**
     * Process the start of a row.
     *
     * @param row the row to process.
     * @throws IOException if problem accessing destination or temp file.
     */
    @Override
    public void visitRow(ElementRow row) throws IOException {
        writer.write("<tr>");
        openTag(rowTag);

        currentRow = row;
        // Cells the row skips at the start are written as one empty cell spanning them;
        // visitRowEnd does the same for trailing ones.
        if (row.getProps().getCellsBefore() > 0)
            writer.write("<td colspan='" + row.getProps().getCellsBefore() + "'></td>");

        setUserObject(new Integer(0));
    }


    /**
     * Process an end of a row.
     *
     * @param rowEnd the row end to process.
     * @throws IOException if problem accessing destination or temp file.
     */
    @Override
    public void visitRowEnd(ElementRowEnd rowEnd) throws IOException {
        if (rowEnd.getRow().getProps().getCellsAfter() > 0)
            writer.write("<td colspan='" + rowEnd.getRow().getProps().getCellsAfter() + "'></td>");
        closeTags(16, false);
    }


    /**
     * Process the end of a table cell.
     *
     * @param cellEnd the cell end to process.
     * @throws IOException if problem accessing destination or temp file.
     */
    @Override
    public void visitCellEnd(ElementCellEnd cellEnd) throws IOException {
        // Cell text is post-processed here only when it was diverted into cellBuffer at nesting
        // depth 1. It is then copied to the real writer.
        if (cellWriter != null && tableDepth() == 1) {
            // Flush first, or text still held in the BufferedWriter would be missing from
            // cellBuffer.
            writer.flush();
            String txt = cellBuffer.getBuffer().toString();
            // Rewritten only when tags are being written and the cell holds an escaped wr: tag.
            if (this.processor.getWriteTags() != 0 &&
                    (txt.indexOf("&lt;wr:") != -1 || txt.indexOf("&lt;/wr:") != -1)) {
                /*
                 * The goal here is to find an error tag within the cell and change it so it is all treated
                 * as text (inside the autotag function).
                 * If there is more than one tag within the text in the cell, we want to leave that alone.
                 */
                StringBuffer out;
                String body, prefix, suffix;
                String trimmed = txt.trim();

                // see how many tags at start of cell value
                int len1 = 0;
                // len1 ends just after the run of leading tags and len2 just before the run of
                // trailing tags. Example: "<b>text</b>" gives prefix "<b>", body "text" and suffix
                // "</b>".
                while (len1 < trimmed.length() && trimmed.charAt(len1) == '<') {
                    int pos = trimmed.indexOf('>', len1);
                    if (pos != -1)
                        len1 = pos + 1;
                }
                DebugTrace.traceIf(len1 == 0);
                int len2 = trimmed.length() - 1;
                while (len2 > len1 && trimmed.charAt(len2) == '>') {
                    int pos = trimmed.lastIndexOf('<', len2);
                    if (pos != -1)
                        len2 = pos - 1;
                }
                DebugTrace.traceIf(len2 != trimmed.length() - 1);
                // we got what we need - the substring (if non-zero length)
                if (len1 < len2) {
                    // A cell that is all tags, or whose body is a single character, is left
                    // unchanged.
                    prefix = trimmed.substring(0, len1);
                    suffix = trimmed.substring(len2 + 1);
                    body = trimmed.substring(len1, len2 + 1);
                    // if the end tags already in body, leave it alone
                    if (body.indexOf('<') == -1) {
                        // A raw '<' inside the body means more than one tag is present, so the
                        // cell is left as is.
                        out = new StringBuffer();
                        out.append(prefix);
                        out.append("=autotag(\"");
                        // The body is split into pieces under 255 characters joined by " & ". A
                        // split falls at the last space if that space is at index 200 or later,
                        // otherwise at 254, and the space starts the next piece. Example: 600
                        // characters with no spaces give pieces of 254, 254 and 92.
                        while (body.length() > 0) {
                            if (body.length() < 255) {
                                out.append(body);
                                break;
                            }
                            // split at the last space within the first 255 characters
                            int pos = body.substring(0,255).lastIndexOf(' ');
                            if (pos < 200)
                                pos = 254;
                            out.append(body.substring(0, pos));
                            out.append("\" & \"");
                            body = body.substring(pos);
                        }
                        out.append("\")");
                        out.append(suffix);
                        txt = out.toString();
                    }
                }
                else
                    DebugTrace.trace();
            }

            // cellWriter holds the real writer saved when buffering began; it is restored once the
            // text is copied into it.
            cellWriter.write(txt);
            cellBuffer.close();
            writer.close();
            writer = cellWriter;
            cellWriter = null;
        }

        // Pads a cell that got no displayed text since the flag was last set, so the cell is not
        // written empty.
        if (pendingNbsp)
            writer.write("&nbsp;");

        closeTags(15, false);
    }

    /**
     * Process a page, section, or column break.
     *
     * @param eb   the element to process.
     * @throws IOException if problem accessing destination or temp file.
     * @throws OutputLimitationException     if attempt to use feature not supported w/o desktop Microsoft product.
     */
    @Override
    public void visitBreak(ElementBreak eb) throws IOException, OutputLimitationException, TinyException {
        super.visitBreak(eb);

        if (processor.isSplitPages()) {
            // Break types 1 and 2 end the current page buffer and open a new one with a fresh
            // head. Other breaks write nothing.
            switch (eb.getBreak()) {
                case 1:
                case 2:
                    // endDocument writes the footer and closing tags into the old buffer, so it
                    // must run before that buffer is replaced.
                    endDocument();
                    writer.flush();
                    writer.close();
                    pageBuffer.close();
                    pageBuffer = new ByteArrayOutputStream();
                    // Added before writeHead so the head sees the new page number.
                    processor.getPages().add(pageBuffer);
                    writer = new BufferedWriter(FileHelper.createWriter(pageBuffer, charsetName));
                    writeHead();
                    break;

            }
        }
    }

    /**
     * Process start of a content control.
     *
     * @param cc the element to process.
     * @throws IOException if problem accessing destination or temp file.
     * @throws OutputLimitationException     if attempt to use feature not supported w/o desktop Microsoft product.
     */
    @Override
    public void visitContentControl(ElementContentControl cc) throws IOException, OutputLimitationException {
        // A control written as a form element has its content skipped until the matching end.
        // Otherwise the content is output normally.
        if (writeFieldsAsFields && cc instanceof NamedElement && writeFormControl((NamedElement) cc)) {
            contentControlDepth++;
            return;
        }
    }

    /**
     * Process end of a content control.
     *
     * @param cc the element to process.
     * @throws IOException if problem accessing destination or temp file.
     * @throws OutputLimitationException     if attempt to use feature not supported w/o desktop Microsoft product.
     */
    @Override
    public void visitContentControlEnd(ElementContentControlEnd cc) throws IOException, OutputLimitationException {
        // The guard keeps the depth at zero for ends whose start was not skipped.
        if (contentControlDepth > 0)
            contentControlDepth--;
    }

    /**
     * Called when the end of the document is reached.
     *
     * @throws IOException if problem accessing destination or temp file.
     * @throws OutputLimitationException     if attempt to use feature not supported w/o desktop Microsoft product.
     */
    @Override
    public void endDocument() throws IOException, OutputLimitationException {
        // Closes every open tag down to and including the nearest id-4 sentinel.
        closeTags(4, false);

        if (processor.isSplitPages())
        {
            StringBuilder buf = new StringBuilder();
            // The number of page buffers is the current page number used to pick the footer.
            writePageEndStyle(buf, processor.getPages().size());
            writer.write(buf.toString());
        }

        writer.write("\r\n");
        if (fullFile) {
            if (processor.getUseTemplatePageWidth() && processor.getCssType() != 1)
                writer.write("</div>");
            writer.write("</body>\r\n</html>\r\n");
        }

        writer.flush();
    }

    /**
     * Process a return within text. A break of type 1 is written as a line break.
     *
     * @param eoln the eoln to process.
     * @throws IOException if problem accessing destination or temp file.
     */
    @Override
    public void visitEoln(ElementEoln eoln) throws IOException {
        // Only break type 1 writes anything; spec 6 needs the self-closing form.
        if (eoln.getBreak() == ElementEoln.HARD) {
            if (processor.getSpec() == 6)
                writer.write("<br/>");
            else
                writer.write("<br>");
        }
    }


    /**
     * Process a field.
     *
     * @param field the field to process.
     * @throws IOException if problem accessing destination or temp file.
     * @throws OutputLimitationException     if attempt to use feature not supported w/o desktop Microsoft product.
     */
    @Override
    public void visitField(ElementField field) throws IOException, OutputLimitationException {

        // A field written as a form control has its content skipped until its end. If the control
        // cannot be written, its content is output instead.
        if (writeFieldsAsFields && field instanceof NamedElement) {
            if (writeFormControl((NamedElement) field)) {
                fieldDepth++;
                return;
            }

            DebugTrace.trace();
        }

        // Fields not meant for all reports are skipped together with their content.
        if (!field.isWriteToAllReports()) {
            DebugTrace.trace();
            fieldDepth++;
            return;
        }
    }

    /**
     * Process field end.
     *
     * @param fieldEnd the field end to process.
     * @throws IOException if problem accessing destination or temp file.
     * @throws OutputLimitationException     if attempt to use feature not supported w/o desktop Microsoft product.
     */
    @Override
    public void visitFieldEnd(ElementFieldEnd fieldEnd) throws IOException, OutputLimitationException {
        if (fieldDepth > 0)
            fieldDepth--;
    }


    /**
     * Process the visitLink to start a hyperlink reference. A link of type 1 points to a bookmark
     * within the document.
     *
     * @param link the hyperlink reference to process.
     * @throws IOException if problem accessing destination or temp file.
     */
    @Override
    public void visitLink(ElementLink link) throws IOException {
        // Link type 1 targets a bookmark in the document, so the URL becomes a fragment.
        String linkTag = (link.getLinkType() != 1) ?
                ("<a href=\"" + escapeAttr(link.getUrl()) + "\">") : ("<a href=\"#" + escapeAttr(link.getUrl()) + "\">");
        writer.write(linkTag);
        // The pushed tag carries the full open string, so if closeTags reopens it, the same link
        // is written again.
        openTag(new HtmTag(linkEndTag, linkTag));
    }


    /**
     * Process the visitLink to end a hyperlink reference.
     *
     * @param linkEnd the hyperlink reference end to process.
     * @throws IOException if problem accessing destination or temp file.
     */
    @Override
    public void visitLinkEnd(ElementLinkEnd linkEnd) throws IOException {
        closeTags(19, true);
    }

    /**
     * Process a mark (start/end pair) for a book mark.
     *
     * @param mark Mark to process.
     * @throws IOException if problem accessing destination.
     */
    @Override
    public void visitMark(ElementMark mark) throws IOException {
        String markTag = "<a name=\"" + escapeAttr(mark.getName()) + "\">";
        writer.write(markTag);
        openTag(new HtmTag(linkEndTag, markTag));
    }

    /**
     * Process a mark end for a book mark.
     *
     * @param markEnd Mark end to process.
     * @throws IOException if problem accessing destination.
     */
    @Override
    public void visitMarkEnd(ElementMarkEnd markEnd) throws IOException {
        closeTags(19, true);
    }

    /**
     * Process an image.
     *
     * @param pict the image to process.
     * @throws IOException if problem accessing destination or temp file.
     */
    @Override
    public void visitPict(ElementPict pict) throws IOException {
        // imageSource runs first because it may also write the image file or store the image data.
        String imageName = imageSource(pict);

        writer.write("<br>");
        writer.write("<img src=\"");
        writer.write(imageName + "\"");

        // horizontal alignment of the image
        switch (pict.getPositionHorizontal().getValue()) {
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

        // Width and height are converted from twips to pixels; the image is set apart by a <br> on
        // each side.
        writer.write(" width=\"" + toPixels(pict.getWidth().getValue()) +
                "\" height=\"" + toPixels(pict.getHeight().getValue()) + "\" />");
        writer.write("<br>");
    }

    /**
     * Process a tab; draws the leading tab character if specifed.
     *
     * @param tab Tab to process.
     * @throws IOException if problem accessing destination.
     */
    @Override
    public void visitTab(ElementTab tab) throws IOException {
        String leader;
        // One leader per 120 twips, at least one. 1440 twips give 12, and 60 twips give 0, which
        // is raised to 1.
        int count = tab.getWidth() * 12 / 1440;
        if (count < 1)
            count = 1;
        switch (tab.getLeader()) {
            case (char)0:
            case ' ':
                leader = "&nbsp;";
                break;

            case '.':
            case '\'':
                leader = ".";
                break;

            case '-':
                leader = "-";
                break;

            case '_':
                leader = "_";
                break;

            default:
                leader = "&nbsp;";
                break;
        }


        while (count-- > 0)
            writer.write(leader);
    }

    /**
     * Process a simple display of text.
     *
     * @param display Display to process.
     * @throws IOException if problem accessing destination.
     */
    @Override
    public void visitDisplay(ElementDisplay display) throws IOException {
        String txt = display.getText();

        writeText(txt);
        // Any displayed text, even hidden or empty, stops the enclosing cell from being padded
        // with &nbsp;.
        pendingNbsp = false;
    }

    /**
     * Convert twips to pixels using pixelDpi.
     *
     * @param len length (in twips) to be converted.
     * @return pixel value.
     */
    protected int toPixels(int len) {
        if (len == 0)
            return 0;

        // Rounds to nearest, since 720 is half of 1440. At 96 dpi, 1440 twips give 96 and 15 twips
        // give 1. Any nonzero result below 1, which includes every negative input, becomes 1. len
        // * pixelDpi overflows int above about 22 million twips at 96 dpi.
        len = (len * pixelDpi + 720) / 1440;
        if (len < 1)
            len = 1;
        return len;
    }


    /**
     * Convert twips to point value in text form, to the nearest 1/20 point.
     * Values between -1 and 1 point (other than 0) are written as -1pt or 1pt.
     *
     * @param twips a length measurement to convert to point value in text form.
     * @return string of the point value with "pt" suffix.
     */
    protected String twipsToPoints(int twips) {
        // dpoints only decides the sign and the under-one-point cases; it is not the printed
        // value. Example: 25 twips give "1.25pt" (1 whole point, 5 / 2 = 2 tenths, and the odd
        // twip adds the 5). 10 twips give "1pt" and 0 gives "0.0pt".
        double dpoints = (twips / 20) + (.1 * (twips % 20 / 2)) + (.1 * ((twips & 1) != 0 ? 5 : 0));

        if (dpoints < 1. && dpoints > 0.)
            return "1pt";
        if (dpoints > -1. && dpoints < 0.)
            return "-1pt";

        int sign = 1;
        if (dpoints < 0.)
            sign = -1;

        // The sign is applied before halving, so the fraction prints without a minus sign: -30
        // twips give "-1.5pt".
        return Integer.toString(twips / 20) + '.' + Integer.toString((sign * (twips % 20) / 2)) +
                ((twips & 1) != 0 ? "5" : "") + "pt";
    }

    /**
     * Generate the opening HTML tags and save the corresponding closing tags for the difference between the
     * current char format and that specified.
     *
     * @param newParams characteristics to change to.
     * @throws IOException if problem accessing destination.
     */
    protected void writeCharFormatOpen(ElementChar newParams) throws IOException {
        // Only attributes newly turned on open a tag, in the order bold, italic, underline,
        // strike, subscript, superscript. writeCharFormatClose checks them in reverse, so the
        // innermost tag closes first.
        if (newParams.getBoldByRegion(0).getValue() &&
                !currentChar.getBoldByRegion(0).getValue()) {
            writer.write(boldTag.openTag);
            openTag(boldTag);
        }

        if (newParams.getItalicByRegion(0).getValue() &&
                !currentChar.getItalicByRegion(0).getValue()) {
            writer.write(italicTag.openTag);
            openTag(italicTag);
        }

        if (newParams.getUnderline().getType().getValue() != 0 &&
                currentChar.getUnderline().getType().getValue() == 0) {
            writer.write(underlineTag.openTag);
            openTag(underlineTag);
        }

        if (newParams.getStrikeThrough().getValue() != 0 && currentChar.getStrikeThrough().getValue() == 0) {
            writer.write(strikeTag.openTag);
            openTag(strikeTag);
        }

        if (newParams.getVertAlign().getValue() == 2 &&
                currentChar.getVertAlign().getValue() != 2) {
            writer.write(subscriptTag.openTag);
            openTag(subscriptTag);
        }

        if (newParams.getVertAlign().getValue() == 1 &&
                currentChar.getVertAlign().getValue() != 1) {
            writer.write(superscriptTag.openTag);
            openTag(superscriptTag);
        }

        // Assigned after the pushes, so each pushed entry saved the state from before this change.
        currentChar.assign(newParams, Property.MODE_ASSIGN);
    }

    /**
     * Restore characterstics to pre-caller's change. The corresponding closing tags were saved in the HTML stack
     * and are now closed for each characteristic that is turned off.
     *
     * @param newParams characteristics to change to.
     * @throws IOException if problem accessing destination.
     */
    protected void writeCharFormatClose(ElementChar newParams) throws IOException {
        // closeTags() restores currentChar from the saved state.
        if (currentChar.getVertAlign().getValue() == 1 &&
                newParams.getVertAlign().getValue() != 1)
            closeTags(13, true);

        if (currentChar.getVertAlign().getValue() == 2 &&
                newParams.getVertAlign().getValue() != 2)
            closeTags(12, true);

        // Strike and underline close only when turned fully off; a change between two non-zero
        // values keeps the tag open.
        if (currentChar.getStrikeThrough().getValue() != newParams.getStrikeThrough().getValue() &&
                newParams.getStrikeThrough().getValue() == 0)
            closeTags(11, true);

        if (currentChar.getUnderline().getType().getValue()  !=
                newParams.getUnderline().getType().getValue() && newParams.getUnderline().getType().getValue()  == 0)
            closeTags(18, true);

        if (currentChar.getItalicByRegion(0).getValue() &&
                !newParams.getItalicByRegion(0).getValue())
            closeTags(6, true);

        if (currentChar.getBoldByRegion(0).getValue() &&
                !newParams.getBoldByRegion(0).getValue())
            closeTags(1, true);

    }

    /**
     * Write text, escaping out select characters.
     *
     * @param txt text to write.
     * @throws IOException if problem accessing destination.
     */
    protected void writeText(String txt) throws IOException {
        // Hidden text writes nothing at all.
        if (currentChar.getHidden().getValue())
            return;

        // Characters are escaped or written one at a time. With non-UTF-8 output and a codepage-0
        // font only the low byte is kept, so U+0141 is written as 0x41.
        for (int i = 0; i < txt.length(); i++) {
            switch (txt.charAt(i)) {
                // Unlike escapeAttr, this passes apostrophes through unescaped.
                case '<':
                    writer.write("&lt;");
                    break;

                case '>':
                    writer.write("&gt;");
                    break;

                case '"':
                    writer.write("&quot;");
                    break;

                case '&':
                    writer.write("&amp;");
                    break;

                default:
                    // if not writing UTF-8 and the font uses codepage 0, write only the low byte
                    if (!utf8 && document.getHeader().getFont(currentChar.getFont().getAscii().getValue()).getCodepage() == 0)
                        writer.write(txt.charAt(i) & 0x0ff);
                    else
                        writer.write(txt.charAt(i));
                    break;
            }
        }
    }

    /**
     * Convert twips to html font size,
     *
     * @param twips twips value to convert.
     * @return HTML font size (1-7)
     */
    protected int htmlFontSize(int twips) {
        // Maps by ascending ranges onto HTML font sizes 1-7: below 20 gives 1, 24 gives 3, and 80
        // or more gives 7.
        if (twips < 20)
            return 1;
        else if (twips < 24)
            return 2;
        else if (twips < 32)
            return 3;
        else if (twips < 48)
            return 4;
        else if (twips < 64)
            return 5;
        else if (twips < 80)
            return 6;
        return 7;
    }

    /**
     * Writes the image to the desired location, based on processor configuration. Returns either the full image, or
     * a URL that points to it (depending on processor configuration).
     *
     * @param pict The ElementPict to write.
     *
     * @return the name of the image, or a URL that will be used for the image source.
     *
     * @throws IOException if problem accessing destination.
     */
    protected String imageSource(ElementPict pict) throws IOException {
        String imageName;

        // A slot that already has a name or base64 data is reused, so each picture number is
        // converted only once.
        if (pict.getNum() < htmlImages.size() &&
                (StringUtils.isNotEmpty(((HtmlImage) htmlImages.get(pict.getNum())).getName()) ||
                        StringUtils.isNotEmpty(((HtmlImage) htmlImages.get(pict.getNum())).data.getEncodedData()))) {
            HtmlImage htmlImage = (HtmlImage) htmlImages.get(pict.getNum());
            // A reused image is embedded as base64 data, or referenced by HTML path plus file name
            // when images go to files, or by its stored name.
            if (processor.isEmbedImages())
                imageName = "data:image/png;base64," + htmlImage.data.getEncodedData();
            else if (processor.getFilePath() != null)
                imageName = processor.getHtmlPath() + '/' + new File(htmlImage.getName()).getName();
            else
                imageName = htmlImage.getName();
        } else {
            // Get the picture from the document header and convert it.
            DocHeader.PictData pictData = document.getHeader().getPicture(pict.getImageIndex());
            FullImage image = ImageHandler.bitmapToBitmap(pictData.getData(), pictData.getBitmapType(), bitmapTypes,
                    imageDpi, imageDpi, pict.getWidth().getValue(), pict.getHeight().getValue());
            String type = HtmlImage.typeToStr(image.getFormat());
            if (processor.isEmbedImages()) {
                // Pads the list with empty entries so that pict.getNum() has a slot.
                while (pict.getNum() >= htmlImages.size())
                    htmlImages.add(new HtmlImage(true));
                HtmlImage htmlImage = (HtmlImage) htmlImages.get(pict.getNum());
                imageName = "data:image/png;base64," + htmlImage.data.encodeToBase64(image.getData());
            } else if (processor.getFilePath() != null) {
                while (pict.getNum() >= htmlImages.size())
                    htmlImages.add(new HtmlImage(""));
                HtmlImage htmlImage = (HtmlImage) htmlImages.get(pict.getNum());

                StringBuffer filePrefix = new StringBuffer(processor.getFilePrefix());
                // The prefix is padded to at least three characters, so "x" becomes "xaa".
                while (filePrefix.length() < 3)
                    filePrefix.append('a');

                File file;
                try {
                    file = FileHelper.createTempFile(processor.getFilePath(), filePrefix.toString(), '.' + type);
                } catch (IOException e) {
                    // Rethrown with the target directory appended to the message.
                    throw new IOException(e.getMessage() + " - " + processor.getFilePath());
                }

                // The slot stores the absolute path, while the HTML refers to the file by HTML
                // path plus file name.
                htmlImage.data.setImageName(file.getAbsolutePath());
                htmlImage.data.setBitmapType(image.getFormat());
                imageName = processor.getHtmlPath() + '/' + file.getName();
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(image.getData());
                fos.close();

            } else {
                // Each new slot is named by its index. Example: HTML path "img", prefix "rpt",
                // slot 2 and type png give "img/rpt2.png". An empty path, or one ending in a slash
                // or backslash, gets no extra '/', and a null path gives "image2.png".
                while (pict.getNum() >= htmlImages.size()) {
                    htmlImages.add(new HtmlImage());
                    HtmlImage htmlImage = (HtmlImage) htmlImages.get(htmlImages.size() - 1);
                    if (processor.getHtmlPath() == null)
                        htmlImage.data.setImageName("image" + (htmlImages.size() - 1) + '.' + type);
                    else if (processor.getHtmlPath().length() == 0 ||
                            processor.getHtmlPath().endsWith("/") || processor.getHtmlPath().endsWith("\\"))
                        htmlImage.data.setImageName(processor.getHtmlPath() + (processor.getFilePrefix() == null ? "" : processor.getFilePrefix()) +
                                (htmlImages.size() - 1) + '.' + type);
                    else
                        htmlImage.data.setImageName(processor.getHtmlPath() + '/' + (processor.getFilePrefix() == null ? "" : processor.getFilePrefix()) +
                                (htmlImages.size() - 1) + '.' + type);
                }

                HtmlImage htmlImage = (HtmlImage) htmlImages.get(pict.getNum());
                imageName = htmlImage.getName();
                // The image data is only stored in the slot; in this case no file is written here.
                htmlImage.data.setBitmapType(image.getFormat());
                htmlImage.data.writeData(image.getData());
            }
        }

        return imageName;
    }

    /**
     * Convert a value (0-255) to it's corresging hex byte value.
     *
     * @param i value to convert (0-255).
     * @return the hex byte value, as a 2-digit hex number (string).
     */
    protected String toHexByte(int i) {
        // Pads a single-digit result: 10 gives "0a" and 255 gives "ff".
        String d = Integer.toHexString(i);
        if (d.length() == 2)
            return d;
        return '0' + d;
    }

    /**
     * Closes all open tags with the specified tag ID. Closes all the tags, including the
     * specified one, through the end of the stack. Character state saved with the tags
     * is restored. If the tag is not found in the stack, no action is taken.
     *
     * @param id      ID of tag to close in stack.
     * @param restore Whether to reopen the tags that were closed above the specified one.
     * @return the tags closed above the specified one, or null if they were reopened.
     * @throws IOException if problem accessing destination or temp file.
     */
    protected DequeList closeTags(int id, boolean restore) throws IOException {
        DequeList ret = new DequeList();

        // see if have any of this type (if not, skip it all)
        ListIterator pos = tagStack.listIterator(tagStack.size());
        boolean found = false;
        while (pos.hasPrevious())
            if (((TagChairPair) pos.previous()).tag.id == id) {
                found = true;
                break;
            }

        // didn't find it - ignore tag
        if (!found)
            return ret;

        ElementChar savedChair = null;
        // Pops from the top and writes each close tag until the matching tag has been closed too.
        // That keeps the HTML nesting balanced. Tags that sat above the match are collected for
        // reopening; the match itself is not.
        while (!tagStack.isEmpty()) {
            TagChairPair chairPair = (TagChairPair) tagStack.removeLast();
            writer.write(chairPair.tag.closeTag);
            // savedChar is null for tags that do not restore state. Tags that are reopened stay
            // in effect, so only the matched tag's state is undone then.
            if (chairPair.tag.restoresState && (!restore || chairPair.tag.id == id))
                switch (chairPair.tag.id) {
                    // Bold, italic, underline, strike and sub/superscript undo only their own
                    // attribute, so other attributes set since then survive.
                    case 1:
                        currentChar.getBold().setValue(false);
                        break;

                    case 6:
                        currentChar.getItalic().setValue(false);
                        break;

                    case 18:
                        currentChar.getUnderline().getType().setValue(0);
                        break;

                    case 11:
                        currentChar.getStrikeThrough().setValue((byte) 0);
                        break;

                    case 12:
                    case 13:
                        currentChar.getVertAlign().setValue(0);
                        break;

                    default:
                        // generic case - remember the state, and restore it at the end
                        savedChair = chairPair.savedChar;
                        break;
                }
            if (chairPair.tag.id == id)
                break;

            ret.add(chairPair);
        }

        if (savedChair != null)
            currentChar.assign(savedChair, Property.MODE_ASSIGN);

        // With restore, the tags that sat above the match are reopened with fresh snapshots, so
        // only the requested formatting ends. The caller then gets null instead of the list.
        if (restore) {
            writeTags(ret);
            return null;
        }

        return ret;
    }

    /**
     * Reopen the given tags, writing their open tags and pushing them back onto the tag stack.
     *
     * @param tagList tags to write.
     * @throws IOException if problem accessing destination.
     */
    protected void writeTags(DequeList tagList) throws IOException {
        // Move the tags one at a time so each new entry saves the character state current at that point.
        while (!tagList.isEmpty()) {
            // Each reopened tag goes through openTag, so it gets a new snapshot of currentChar as
            // it is now, not the one saved when it was first opened.
            TagChairPair chairPair = (TagChairPair) tagList.removeFirst();
            writer.write(chairPair.tag.openTag);
            openTag(chairPair.tag);
        }
    }

    /**
     * Add a new entry at the top of the tag stack.
     *
     * @param tag to be started.
     */
    protected void openTag(HtmTag tag) {
        tagStack.add(new TagChairPair(tag));
    }

    /**
     * Encode the HTML special characters of a value written into an attribute or element text.
     *
     * @param value the value to encode.
     * @return the encoded value (null if value is null).
     */
    private static String escapeAttr(String value) {
        // Also escapes the apostrophe, so the result fits single- or double-quoted attributes. A
        // null value is returned as null.
        if (value == null)
            return null;
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                case '&': sb.append("&amp;"); break;
                default: sb.append(ch); break;
            }
        }
        return sb.toString();
    }

    /**
     * Write a form control.
     *
     *
     * @param cc The control to write.
     *
     * @return True if written, false if the control has no extent in the current paragraph.
     *
     * @throws IOException if problem writing placeholder.
     */
    private boolean writeFormControl(NamedElement cc) throws IOException {
        // Returns false without writing when the control has no extent in the current paragraph;
        // the caller then outputs the content normally.
        if (cc.getExtent(currentPara) == null)
            return false;

        if (cc instanceof TextFormField) {
            TextFormField text = (TextFormField) cc;
            // The control name is used for both the name and the id attribute.
            writer.write("<input name='" + escapeAttr(text.getName()) + "' type='text' id='" + escapeAttr(text.getName()) + "'");
            if (text.getDefaultText() != null)
                writer.write(" value='" + escapeAttr(text.getDefaultText()) + "'");
            if (text.getMaxLength() > 0)
                writer.write(" maxlength='" + text.getMaxLength() + "'");
            writer.write("/>");
        } else if (cc instanceof ListControl) {
            ListControl list = (ListControl) cc;
            writer.write("<select name='" + escapeAttr(list.getName()) + "' id='" + escapeAttr(list.getName()) + "'>");
            // Only the entry at getIndexResult() is marked selected; an index outside the entries
            // selects none.
            for (int i = 0; i < list.getListEntries().length; i++)
                if (i != list.getIndexResult())
                    writer.write("<option>" + escapeAttr(list.getListEntries()[i]) + "</option>");
                else
                    writer.write("<option selected='selected'>" + escapeAttr(list.getListEntries()[i]) + "</option>");
            writer.write("</select>");
        } else if (cc instanceof CheckableElement) {
            CheckableElement checkBox = (CheckableElement) cc;
            writer.write("<input name='" + escapeAttr(checkBox.getName()) + "' type='checkbox' id='" + escapeAttr(checkBox.getName()) + "'");
            if (checkBox.isChecked())
                writer.write(" checked='CHECKED'");
            writer.write("/>");
        }

        return true;
    }

    /*********************************************************************************************
     *
     *   							TagChairPair - HTML tags and prev state (if applicable)
     *
     *********************************************************************************************/

    /**
     * Simple object to represent a character state saved along with a HTML tag (for restoration when the tag is
     * closed).
     */
    protected class TagChairPair {
        HtmTag tag;            // HTML tag that was opened
        ElementChar savedChar; // character state saved while stack, to be restored on stack "poping".

        /**
         * Create a new tag entry for stack.
         *
         * @param newTag new tag object to represent the entry.
         */
        public TagChairPair(HtmTag newTag) {
            // The snapshot is taken when the tag is pushed. writeCharFormatOpen pushes before it
            // assigns the new attributes, so the entry holds the state from before its own
            // formatting.
            tag = newTag;

            // if we restore, save the current char state.
            if (tag.restoresState)
                savedChar = new ElementChar(currentChar);
            else
                savedChar = null;
        }
    }

    /**
     * Simple object to represent a HTML tag.
     */
    protected static class HtmTag {
        /**
         * Tag ID.
         */
        int id;

        /**
         * Empty for tags whose start is written by the caller with attributes.
         */
        String openTag;            // HTML open tag string
        String closeTag;        // HTML close tag string
        boolean restoresState;    // True if we should restore character state on close.

        /**
         * @param newId        ID.
         * @param newOpenTag   tag to start all.
         * @param newCloseTag  tag to stop all.
         * @param doRestore    true if we should restore previous state (if applicable, else false)
         */
        HtmTag(int newId, String newOpenTag, String newCloseTag, boolean doRestore) {
            id = newId;
            openTag = newOpenTag;
            closeTag = newCloseTag;
            restoresState = doRestore;
        }

        /**
         * @param tag          template information.
         * @param newOpenTag   tag to start all.
         */
        HtmTag(HtmTag tag, String newOpenTag) {
            // The copy keeps the template's id, close tag and restore flag, replacing only the
            // open string.
            id = tag.id;
            openTag = newOpenTag;
            closeTag = tag.closeTag;
            restoresState = tag.restoresState;
        }

        @Override
        public String toString() {
            return openTag + '.' + closeTag;
        }

    }
}
