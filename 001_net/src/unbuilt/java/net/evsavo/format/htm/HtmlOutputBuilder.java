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

import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.ElementList;
import net.evsavo.document.element.ElementSource;
import net.evsavo.document.element.ElementCheckBox;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementDisplay;
import net.evsavo.document.element.ElementDropDown;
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
import net.evsavo.document.element.ElementTextInput;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.content_control.ElementContentControlEnd;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.field.ElementFieldEnd;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.LicenseUtils;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.Checks;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OutputBuilder;
import net.evsavo.util.Codepages;
import net.evsavo.util.FullImage;
import net.evsavo.xmlreport.ProcessHtml;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.commons.lang.StringUtils;

/**
 * <p>
 * <b>Title:</b> HtmlOutputBuilder class
 * </p>
 * 
 * <p>
 * <b>Description:</b><br>
 * This class generates output in a HTML format.
 * </p>
 * 
 * @see OutputBuilder
 * @see net.evsavo.xmlreport.ProcessHtml
 */
public class HtmlOutputBuilder extends OutputBuilder {
    /**
     * Type 4 and empty strings: popping this tag writes nothing, so it can serve as the stack
     * floor and as the header boundary.
     */
    protected static final HtmTag emptyTag = new HtmTag(4, "", "", false);
    protected static final HtmTag anchorTag = new HtmTag(19, "", "</a>", false);
    protected static final HtmTag boldTag = new HtmTag(1, "<b>", "</b>", true);
    protected static final HtmTag italicTag = new HtmTag(6, "<i>", "</i>", true);
    protected static final HtmTag divTag = new HtmTag(3, "", "</div>", false);
    protected static final HtmTag spanTag = new HtmTag(10, "", "</span>", true);
    protected static final HtmTag fontTag = new HtmTag(5, "", "</font>", true);
    protected static final HtmTag centerTag = new HtmTag(2, "<center>", "</center>", false);
    protected static final HtmTag paragraphTag = new HtmTag(9, "<p>", "</p>", false);
    //Used in place of paragraphTag depending on the CSS type
    protected static final HtmTag lineBreakTag = new HtmTag(9, "", "<br>", false);
    protected static final HtmTag tableTag = new HtmTag(14, "<table>", "</table>", false);
    protected static final HtmTag rowTag = new HtmTag(16, "<tr>", "</tr>", false);
    protected static final HtmTag cellTag = new HtmTag(15, "<td>", "</td>", false);
    protected static final HtmTag orderedListTag = new HtmTag(8, "<ol>", "</ol>", false);
    protected static final HtmTag unorderedListTag = new HtmTag(17, "<ul>", "</ul>", false);
    protected static final HtmTag listItemTag = new HtmTag(7, "<li>", "</li>", false);
    protected static final HtmTag superscriptTag = new HtmTag(13, "<sup>", "</sup>", true);
    protected static final HtmTag subscriptTag = new HtmTag(12, "<sub>", "</sub>", true);
    protected static final HtmTag underlineTag = new HtmTag(18, "<u>", "</u>", true);
    protected static final HtmTag strikeTag = new HtmTag(11, "<s>", "</s>", true);

    //Used for paragraphs with headings
    protected static final HtmTag heading1Tag = new HtmTag(9, "", "</h1>", false);
    protected static final HtmTag heading2Tag = new HtmTag(9, "", "</h2>", false);
    protected static final HtmTag heading3Tag = new HtmTag(9, "", "</h3>", false);
    protected static final HtmTag heading4Tag = new HtmTag(9, "", "</h4>", false);
    protected static final HtmTag heading5Tag = new HtmTag(9, "", "</h5>", false);
    protected static final HtmTag heading6Tag = new HtmTag(9, "", "</h6>", false);
    protected static final HtmTag heading7Tag = new HtmTag(9, "", "</h7>", false);
    protected static final HtmTag heading8Tag = new HtmTag(9, "", "</h8>", false);
    protected static final HtmTag heading9Tag = new HtmTag(9, "", "</h9>", false);

    private static final int[] imageTypes = {1, 5, 2};

    /**
     * Static field, set in start() to either lineBreakTag or paragraphTag.
     */
    protected static HtmTag currentParagraphTag = new HtmTag(9, "<p>", "</p>", false);

	/**
	 * Stands for current output writer.
	 */
    protected java.io.BufferedWriter writer;

	/**
	 * Stands for writer that holds currently accumulating table cell value.
	 */
    protected java.io.BufferedWriter cellWriter;

	/**
	 * Stands for the writer saved while header/footer info is captured.
	 */
    protected java.io.BufferedWriter outerWriter;

	/**
	 * Stands for writer that holds currently accumulating header/footer info.
	 */
    protected org.apache.commons.io.output.StringBuilderWriter headerWriter;    
    
	/**
	 * True means we are constructing header/footer info.
	 */
    protected boolean inHeader = false;

    /**
     * Buffer for the current page in split-page mode. It is replaced by build(ElementBreak) at
     * each page break.
     */
    protected ByteArrayOutputStream pageStream;
    protected StringWriter cellStringWriter;

    protected Document document;
    protected ElementChar previousChar;
    protected ElementPara currentPara;
    protected ElementList tagStack;
    protected ProcessHtml processor;
    /**
     * Stores the elements that are currently open i.e. started but whose end has not yet been encountered. Currently we
     * track tables.
     */
    protected Stack elementStack = new Stack();

    /**
     * If we are currently processing a row (i.e. have read ElementRow but not ElementRowEnd), this is the
     * ElementRow that was started.
     */
    protected ElementRow currentRow;

    /**
     * True means a cell that is ended gets an &amp;nbsp; written into it.
     */
    protected boolean nbspPending;

    /**
     * When false, the DOCTYPE, head and body wrapper are left out and only the body content is
     * written.
     */
    protected boolean fullFile;

    /**
     * DPI being used for HTML output.
     */
    protected int dpi = 96;

    /**
     * Charset being output, e.g. 'ISO-8859-1'.
     */
    protected String charsetName = "utf-8";

    /**
     * True if the charset being output is utf-8.
     */
    protected boolean utf8 = true;

    /**
     * Keeps track of whether we are within a table (or 2) or out of all tables.
     */
    protected int tableDepth = 0;

    /**
     * The list of images in the final output.
     */
    ArrayList images = null;

    /**
     * The default resolution to use for image conversions.
     */
    private int imageDpi = 96;

    /**
     * Counters of open suppressed fields and form controls. While either is above zero,
     * shouldBuild skips content.
     */
    private int fieldDepth;
    private int controlDepth;
    private boolean writeFieldsAsFields = true;

    /**
     * Slots 0-3 hold headers and slots 4-7 hold footers, picked by writePageHeader and
     * writePageFooter. An index from getHeaderInd() must be 0-7.
     */
    protected String[] headerFooterText = new String[8];
    protected int headerInd;

    /**
	 * Constructs the output builder.
     * 
     * @param document
     *            The Document retrieved from layout processor.
     * @param stream
     *            The stream to write output to.
     */
    protected HtmlOutputBuilder(Document document, OutputStream stream, ProcessHtml processor) throws java.io.IOException,
            OutputLimitationException {
        this.document = document;
        this.processor = processor;
        initCharset();
        // In split-page mode the stream argument is not used. Each page is written to its own
        // in-memory buffer that is appended to processor.getPages().
        if (this.processor.isSplitPages()) {
            pageStream = new ByteArrayOutputStream();
            if (this.processor.getPages() == null)
                throw new NullPointerException("pages ArrayList in ProcessHtml object"
                        + " passed into OutputBuilder constructor must be initialized");

            // The buffer is added before any writing starts. After this, pages.size() is the
            // 1-based number of the page being written, which writePageStart and finish rely on.
            this.processor.getPages().add(pageStream);
            writer = new BufferedWriter(LicenseUtils.createWriter(pageStream, charsetName));
        } else
            writer = new BufferedWriter(LicenseUtils.createWriter(stream, charsetName));
    }

    /**
	 * Initializes charsetName and utf8 fields.
	 */
	private void initCharset() {
        switch (processor.getCharset()) {
        case 1:
            if (processor.getSpec() == 1)
                charsetName = Codepages.toCharsetName(document.getHeader().getCodepage());
            else
                charsetName = "utf-8";
            break;

        case 2:
            charsetName = "utf-8";
            break;

        case 3:
            charsetName = Codepages.toCharsetName(document.getHeader().getCodepage());
            break;

        default:
            charsetName = Codepages.toCharsetName(processor.getCharset());
        }
        // The comparison is exact, so only the name "utf-8" turns on pass-through output in
        // writeText.
        utf8 = charsetName.equals("utf-8");
    }

	/**
	 * Output the file header.
     * 
     * @throws java.io.IOException
     *             An error was encountered writing to the output.
     * @throws TinyException
     */
    protected void start() throws java.io.IOException, OutputLimitationException, TinyException {
        // A non-numeric value makes Integer.parseInt throw NumberFormatException here.
        String str = EvsavoReports.getProperty("default.image.dpi");
        if (str != null && str.length() > 0)
            this.imageDpi = Integer.parseInt(str);

		// Any value other than "false" (trimmed, case-insensitive) leaves form-control output on.
		str = EvsavoReports.getProperty("report.write-fields-as-fields");
		if (str != null && str.length() > 0) {
			writeFieldsAsFields = !str.toLowerCase().trim().equals("false");
		}

        fullFile = processor.isFullFile();
        images = processor.getImageNames();
        // The tag stack always starts with emptyTag (type 4) at the bottom. finish() calls
        // closeTag(4, ...), which writes the close tag of every tag still open on the current
        // stack.
        tagStack = new ElementList();

        // make sure cannot pop below stack
        pushTag(emptyTag);
        previousChar = new ElementChar(new ElementPara(document));
        currentPara = null;
        // currentParagraphTag is static, so this choice is shared by every builder instance.
        if (processor.getCssType() == 1)
            currentParagraphTag = lineBreakTag;
        else
            currentParagraphTag = paragraphTag;

		writePageStart();
        // nbspPending starts true, so a cell ended before any text gets "&nbsp;".
        nbspPending = true;
    }

    /* ====================================================== */

    @Override
    protected boolean splitsPages() {
        return processor.isSplitPages();
    }

    /* ====================================================== */

    @Override
    public boolean shouldBuild(Element element) throws java.io.IOException, OutputLimitationException {
        // While a field or content control written as a form control, or a suppressed field, is
        // open, only its matching end element gets through. Everything between the two is dropped.
        if (fieldDepth > 0 && !(element instanceof net.evsavo.document.element.field.ElementFieldEnd))
            return false;
        if (controlDepth > 0 && !(element instanceof net.evsavo.document.element.content_control.ElementContentControlEnd))
            return false;
        // Outside split-page mode, only elements at context depth 0 are built.
        return processor.isSplitPages() || this.getContext().getDepth() == 0;
    }

    /* ====================================================== */

    private void writePageStart() throws java.io.IOException, OutputLimitationException, TinyException {
        // The whole page prologue is built in memory and written in one call.
        StringBuilder out = new StringBuilder();
        writeDocHead(out);
        writeEmbedInfo(out);
        writeHeadExtras(out);
        writeBodyOpen(out);

        writeBodyPrefix(out);
        if (processor.isSplitPages()) {
            // Page 1 gets no header here. Its header is written when build(ElementHeaderEnd)
            // finishes capturing it.
            int page = processor.getPages().size();
            if (page != 1)
                writePageHeader(out, page);
        }
        writer.write(out.toString());
    }

    /* ====================================================== */

    /**
	 * Output the &lt;!DOCTYPE ..&gt; and &lt;html&gt; tags, as well as the &lt;meta .. &gt;s.
     * 
     * @param out
     *            The destination for generated output.
     * @throws java.io.IOException
     *             An error was encountered writing to the output.
     */
    protected void writeDocHead(StringBuilder out) throws java.io.IOException {
        if (fullFile) {
            String eType = "";
            switch (processor.getSpec()) {
            case 6:
                out.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" "
                        + "\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\r\n");
                // XHTML (spec 6) needs self-closed meta tags, so "/" is added before each ">".
                eType = "/";
                break;

            case 1:
                out.append("<!DOCTYPE html PUBLIC \"-//IETF//DTD HTML 2.0//EN\">\r\n");

                break;

            default:
                out.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" "
                        + "\"http://www.w3.org/TR/html4/loose.dtd\">\r\n");
                break;
            }

            if (document.getHeader().isBidi())
                out.append("<html dir='").append(document.getHeader().getCharProps().getLtr().getValue() ? "LTR" : "RTL").append("'>\r\n");
            else
                out.append("<html>\r\n");
            out.append("<head>\r\n").append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=").append(charsetName)
                    .append("\"").append(eType).append(">\r\n");
            if (processor.getLocale().getLanguage().length() > 0)
                out.append("<meta http-equiv=\"Content-Language\" content=\"").append(processor.getLocale().getLanguage()).append("\"")
                        .append(eType).append(">\r\n");

            if (document.getHeader().getTitle() != null && document.getHeader().getTitle().length() > 0)
                out.append("<meta name=\"title\" content=\"").append(encodeHtml(document.getHeader().getTitle())).append("\"").append(eType)
                        .append(">\r\n");

            if (document.getHeader().getSubject() != null && document.getHeader().getSubject().length() > 0)
                out.append("<meta name=\"description\" content=\"").append(encodeHtml(document.getHeader().getSubject())).append("\"").append(eType)
                        .append(">\r\n");

            if (document.getHeader().getKeywords() != null && document.getHeader().getKeywords().length() > 0)
                out.append("<meta name=\"keywords\" content=\"").append(encodeHtml(document.getHeader().getKeywords())).append("\"").append(eType)
                        .append(">\r\n");

			if (document.getHeader().getTitle() != null && document.getHeader().getTitle().length() > 0)
                out.append("<title>").append(encodeHtml(document.getHeader().getTitle())).append("</title>\r\n");
        }
	}

    /* ====================================================== */

    /**
	 * Output the product specific embedded info.
     * 
     * @param out
     *            The destination for generated output.
     * @throws java.io.IOException
     *             An error was encountered writing to the output.
     */
    private void writeEmbedInfo(StringBuilder out) throws java.io.IOException {
        String embed = EvsavoReports.getProperty("report.embed.info");
        // No property writes the default info comment, "off" writes nothing, and any other value
        // is written as-is inside a comment.
        if (embed == null)
            out.append("<!-- docgen ver: " + ProcessReport.getVersion() + (SystemWrapper.isJSharp() ? " (.net)" : " (java)")
                    + ", jvm: " + System.getProperty("java.specification.version") + ". os: " + System.getProperty("os.name")
                    + ", osver: " + System.getProperty("os.version") + ", user: " + ProcessReport.getCompany() + "-->\r\n");
        else if (!embed.equals("off"))
            out.append("<!-- " + embed + " -->\r\n");
    }

    /**
	 * Output extra info for the &lt;head&gt; header. No-one overriding this in order to output headers should fail to
     * call super.writeHeadExtras(out).
     * 
     * @param out
     *            The destination for generated output.
     * @throws java.io.IOException
     *             An error was encountered writing to the output.
     */
    protected void writeHeadExtras(StringBuilder out) throws java.io.IOException {
	}

    /* ====================================================== */

    /**
	 * Output the &lt;head&gt; ... &lt;body&gt; header.
     * 
     * @param out
     *            The destination for generated output.
     * @throws java.io.IOException
     *             An error was encountered writing to the output.
     * @throws TinyException
     */
    protected void writeBodyOpen(StringBuilder out) throws java.io.IOException, OutputLimitationException, TinyException {
        if (fullFile) {
            out.append("</head>\r\n<body");

            writeBodyAttributes(out);
            out.append(">");
		}
	}

    /**
	 * Output extra attributes to the &lt;body&gt; header. No-one overriding this in order to output headers should fail to
     * call super.writeBodyAttributes(out).
     * 
     * @param out
     *            The destination for generated output.
     * @throws java.io.IOException
     *             An error was encountered writing to the output.
     */
    protected void writeBodyAttributes(StringBuilder out) throws java.io.IOException {
	}

    /**
	 * Output extra stuff at the start of &lt;body&gt;. No-one overriding this in order to output headers should fail to
     * call super.writeBodyPrefix(out).
     * 
     * @param out
     *            The destination for generated output.
     * @throws java.io.IOException
     *             An error was encountered writing to the output.
     */
    protected void writeBodyPrefix(StringBuilder out) throws java.io.IOException {
	}

    /**
	 * Writes the page header captured for the given page, if any.
     * 
     * @param out
     *            The destination for generated output.
     * @param page
     *            1 based index of the (next) page to print a page header for.
     * @throws java.io.IOException
     *             An error was encountered writing to the output.
     */
    protected void writePageHeader(StringBuilder out, int page) throws java.io.IOException {
        // Page 1 uses slot 1, even pages slot 3 and odd pages slot 2, each only if set. Otherwise
        // slot 0 is used. For example, page 4 with slot 3 unset uses slot 0.
        int ind;

        // select the appropriate header
        if ((page) == 1 && headerFooterText[1] != null)
            ind = 1;
        else if (page % 2 == 0 && headerFooterText[3] != null)
            ind = 3;
        else if (page % 2 == 1 && headerFooterText[2] != null)
            ind = 2;
        else
            ind = 0;
        if (headerFooterText[ind] != null)
            out.append(headerFooterText[ind]);
    }

    protected void writePageFooter(StringBuilder out, int page) throws java.io.IOException {
        // Same selection as writePageHeader, shifted by 4: slot 5 first, then 7 for even pages, 6
        // for odd pages, and 4 as the fallback.
        int ind;

        // select the appropriate footer
        if ((page) == 1 && headerFooterText[5] != null)
            ind = 5;
        else if (page % 2 == 0 && headerFooterText[7] != null)
            ind = 7;
        else if (page % 2 == 1 && headerFooterText[6] != null)
            ind = 6;
        else
            ind = 4;
        if (headerFooterText[ind] != null)
            out.append(headerFooterText[ind]);

    }

    /* ====================================================== */

    @Override
	public void build(ElementHeader header) throws java.io.IOException, OutputLimitationException {
        super.build(header);
		
		
		// Write special code to capture this internally to this OutputBuilder where we can process it at our leisure.
		outerWriter = writer;
		
	    // Until the matching header end, all output goes into this in-memory buffer instead of the
	    // page. outerWriter keeps the page writer.
	    headerWriter = new org.apache.commons.io.output.StringBuilderWriter();
        writer = new BufferedWriter(headerWriter);
        inHeader = true;
        headerFooterText[header.getHeaderInd()] = "<hr />test header/footer<hr />";
        headerInd = header.getHeaderInd();

        // add an empty tag so that inheritable tags do not get applied to the header 
		pushTag(new HtmTag(4, "", "", false));
	}

    /**
     * Finishes capturing a header/footer and stores its text.
     *
     * @param end - header end element.
     */
    @Override
    public void build(ElementHeaderEnd end) throws java.io.IOException, OutputLimitationException {
        super.build(end);
        if (inHeader) {
            // closeTag(4) stops at the nearest type-4 tag, the one pushed at header start. Tags
            // opened before the header stay open.
            closeTag(4, false);

            // Closing the BufferedWriter also closes headerWriter. Its text is still readable
            // afterwards through toString().
            writer.flush();
            writer.close();

            // Extract the captured data and store it where it can be processed.
            headerWriter.flush();
            headerWriter.close();
            headerFooterText[headerInd] = headerWriter.toString();

            // switch back to normal text output.
            writer = outerWriter;
            inHeader = false;

			// Write special header for this header if this was the first page; normal page header
			// will be written out by build(ElementBreak).
            if (getContext().getCurrent().getType() != 21)   {
                StringBuilder sb = new StringBuilder();
                writePageHeader(sb, 1);                
                writer.write(sb.toString());
            }
        }
	}

    /* ====================================================== */

    @Override
    public void build(ElementTable table) throws java.io.IOException {
        if (currentPara != null) {
            if (currentPara.getListIndex().getValue() != -1) {
                closeTag(7, false);

                writer.write("</li>");
                // close the lists of every level down to 0
                for (int row = currentPara.getListLevel().getValue(); row > -1; row--) {

                    // Lists are closed from the current level down to 0, one per level. For
                    // example, level 2 closes three lists, and each uses ol or ul depending on
                    // that level's numbering.
                    if (document.getHeader().getSubListByIndex(currentPara.getListIndex().getValue(), row).isNumbers()) {
                        closeTag(8, false);
                        writer.write("</ol>");
                    } else {
                        closeTag(17, false);
                        writer.write("</ul>");
                    }
                }
            }
            closeTag(9, false);

            writer.write("\r\n");
            currentPara = null;
        }

        // if no border at all, need border="0" so all is consistent
        int tableBorderWidth = (table.getProps().getBorder().getTop().isNil() ? 0
                : table.getProps().getBorder().getTop().getTrueWidth());
        // A nil top border gives border="0", so tables without borders all render the same way.
        // Border and padding are scaled with HtmlUnits.scaleTwips at dpi.
        writer.write("<table border=\"" + HtmlUnits.scaleTwips(tableBorderWidth, dpi) + "\" cellpadding=\""
                + HtmlUnits.scaleTwips(table.getProps().getPadding().getLeft().getValue(), dpi) + "\" ");
        // For 'p' widths the value divided by 50 is the percentage. For example, 5000 gives 100%,
        // and integer division drops any fraction.
        if (table.getProps().getWidth().getType().getValue() == 'p')
            writer.write("width=\"" + (table.getProps().getWidth().getWidth().getValue() / 50) + "%\" ");
        else if (table.getProps().getWidth().getType().getValue() == 'd')
            writer.write("width=\"" + HtmlUnits.scaleTwips(table.getProps().getWidth().getWidthTwips(), dpi) + "\" ");

        // bordercolor is written only when the processor reports IE and the top border has a color
        // set.
        if (processor.isIE() && table.getProps().getBorder().getTop().getColor().isSet()) {
            Checks.check();
            writer.write("bordercolor=\"#" + table.getProps().getBorder().getTop().getColor().getRgbColor().getValue() + "\" ");
        }

        if (!document.getHeader().isBidi()) {
            writer.write(">");
        } else {
            if (table.getProps().getLtr().getValue())
                writer.write(" dir='LTR'>");
            else
                writer.write(" dir='RTL'>");
        }
        pushTag(tableTag);

        // tableDepth and elementStack grow together, one step per open table.
        tableDepth++;
        elementStack.push(table);
    }

    /* ====================================================== */

    @Override
    public void build(ElementTableEnd end) throws java.io.IOException {
        closeTag(14, false);

        tableDepth--;
        // Trimming the stack to tableDepth keeps exactly one entry per table still open.
        while (elementStack.size() > tableDepth)
            elementStack.pop();

        // Cleared so a cell holding a nested table does not also get "&nbsp;".
        nbspPending = false;
    }

    /* ====================================================== */

    @Override
    public void build(ElementRow row) throws java.io.IOException {
        writer.write("<tr>");
        pushTag(rowTag);
        currentRow = row;

        // Cells skipped before the row starts are covered by one empty cell spanning them.
        if (row.getProps().getCellsBefore() > 0)
            writer.write("<td colspan='" + (row.getProps().getCellsBefore()) + "'></td>");

        // The cell index restarts at 0 for every row.
        setCellIndex(new Integer(0));
    }

    /* ====================================================== */

    @Override
    public void build(ElementRowEnd end) throws java.io.IOException {
        // Cells skipped after the row ends are likewise covered by one empty spanning cell.
        if (end.getRow().getProps().getCellsAfter() > 0)
            writer.write("<td colspan='" + (end.getRow().getProps().getCellsAfter()) + "'></td>");

        closeTag(16, false);
    }

    /* ====================================================== */

    @Override
	public void build(ElementCellEnd end) throws java.io.IOException {
		// Cell content written to the cell string buffer is copied into the saved cellWriter, and
		// that writer becomes current again. This happens only at table nesting level 1.
		if (cellWriter != null && getTableNesting() == 1) {
			
			// replace the cellWriter with the other that we used and ran the sub-doc into
			writer.flush();
			// Only when tag writing is on and the escaped cell text contains "&lt;wr:" or
			// "&lt;/wr:" is the leading and trailing markup peeled off. The remaining text is then
			// wrapped as autotag("...").
			String output = cellStringWriter.getBuffer().toString();
			// hack to process adding tags to html    		
			if (this.processor.getWriteTags() != 0 
							&& (output.indexOf("&lt;wr:") != -1 
							|| output.indexOf("&lt;/wr:") != -1)) {
				// Leading and trailing whitespace is removed before the markup is peeled off, so
				// the output written to the cell is the trimmed text.
				String outputTrim = output.trim(); // filter out spaces
				int startIndex = 0;
				while (startIndex < outputTrim.length() && outputTrim.charAt(startIndex) == '<') {
					// filtering opening tags
					int pos = outputTrim.indexOf('>',startIndex);
					if (pos != -1)
						startIndex = pos+1;
				}
				Checks.verify(startIndex == 0);
				
				int endIndex = outputTrim.length()-1;
				while (endIndex > startIndex && outputTrim.charAt(endIndex) == '>') {
					// filtering closing tags
					int pos = outputTrim.lastIndexOf('<',endIndex);
					if (pos != -1)
						endIndex = pos-1;
				}
				Checks.verify(endIndex != outputTrim.length()-1);
				if (startIndex < endIndex) {
					String firstTag = outputTrim.substring(0,startIndex);
					String lastTag = outputTrim.substring(endIndex+1);
					String middleText = outputTrim.substring(startIndex,endIndex+1);
					if (middleText.indexOf('<') == -1) {  
						// no tags inside text				
				        StringBuffer builder = new StringBuffer();
				        builder.append(firstTag);
				        builder.append("=");
				        builder.append("autotag(\"");
				        // Text under 255 chars goes in as one quoted piece. Longer text is cut
				        // into pieces joined by " & ".
				        while (middleText.length() > 0) {
				            if (middleText.length() < 255)
				            {
				                builder.append(middleText);
				                break;
				            } else {
				                // A piece ends at the last space within its first 255 chars, or at
				                // 254 when that space lies before index 200. For example, 300
				                // chars with that space at 220 give a 220-char piece, then an
				                // 80-char remainder that starts with the space.
				                int index = middleText.substring(0, 255).lastIndexOf(' ');
				                if (index < 200)  // don't want to split names or single words
				                    index = 254;
				                builder.append(middleText.substring(0, index));
				                builder.append("\"");
				                builder.append(" & ");
				                builder.append("\"");
				                middleText = middleText.substring(index);
				            }
				        }
				        builder.append("\")");
				        builder.append(lastTag);
				        output = builder.toString();
					}	
				} else {
					Checks.check();
				}
			}
			
			// The cell string writer and the temporary writer are closed here. Writing after this
			// point must go to the restored cellWriter.
			cellWriter.write(output);
            cellStringWriter.close();
			writer.close();
			writer = cellWriter;
			cellWriter = null;
		}

        // nbspPending is true only when no text was written since it was last set. Once cleared,
        // it stays cleared until start() sets it again.
        if (nbspPending)
            writer.write("&nbsp;");
        closeTag(15, false);
    }

    /* ====================================================== */

    @Override
    public void build(ElementBreak elementBreak) throws java.io.IOException, OutputLimitationException, TinyException {
        super.build(elementBreak);

        if (processor.isSplitPages()) {
            // Only break types 1 and 2 start a new page. Other breaks are passed to the superclass
            // only.
            switch (elementBreak.getBreak()) {
            case 1:
            case 2:
                // finish() closes the open tags, writes this page's footer and the closing body
                // and html tags before a new buffer starts.
                finish();
                writer.flush();
                writer.close();

                // write the header/footer and start the next page
                pageStream.close();
                pageStream = new ByteArrayOutputStream();
                processor.getPages().add(pageStream);
                writer = new BufferedWriter(LicenseUtils.createWriter(pageStream, charsetName));
                writePageStart();
                break;
            }
        }

    }

    /* ====================================================== */

    @Override
    public void build(ElementContentControl control) throws java.io.IOException, OutputLimitationException {
        // The depth counter rises only when a form control was actually written, and only then is
        // the control's content skipped.
        if (writeFieldsAsFields && control instanceof ElementSource) {
			if (writeFormControl((ElementSource) control)) {
                controlDepth++;
                return;
            }
        }
	}

    @Override
    public void build(ElementContentControlEnd control) throws java.io.IOException, OutputLimitationException {
        // The guard keeps the counter from going below zero on unmatched ends.
        if (controlDepth > 0)
            controlDepth--;
    }


    /**
	 * Called when finished the file.
     * 
     * @throws java.io.IOException
     *             An error was encountered writing to the output.
     */
    @Override
    public void finish() throws java.io.IOException, OutputLimitationException {
        // finish off what we started
        closeTag(4, false);
        
        // The footer is chosen by the current page count, which is the number of the page being
        // closed.
        if (processor.isSplitPages()) {
            // write the page footer
            StringBuilder builder = new StringBuilder();
            writePageFooter(builder, processor.getPages().size());
            writer.write(builder.toString());
        }
        writer.write("\r\n");
        if (fullFile) {
            if (processor.getUseTemplatePageWidth() && processor.getCssType() != 1)
                writer.write("</div>");
            writer.write("</body>\r\n</html>\r\n");
        }
        writer.flush();
	}

    /* ====================================================== */

	/**
	 * Method to build the HTML output writer content from the ElementEoln object.
     * 
     * @param eoln
     *            The Object to store end-of-line settings.
     */
    @Override
    public void build(ElementEoln eoln) throws java.io.IOException {
        // Only break type 1 writes a line break. XHTML (spec 6) gets the self-closed form.
        if (eoln.getBreak() == 1) {
            if (processor.getSpec() == 6)
                writer.write("<br/>");
            else
                writer.write("<br>");
		}
	}

    /* ====================================================== */

    /**
     * Writes a field, either as a form input or in plain text.
     *
     * @param field
     *            The field object.
     * @throws java.io.IOException
     *             An error was encountered writing to the output.
     */
    @Override
    public void build(ElementField field) throws java.io.IOException, OutputLimitationException {
        // A field written as a form control has its content skipped until its end.
        if (writeFieldsAsFields && field instanceof ElementSource) {
            if (writeFormControl((ElementSource) field)) {
                fieldDepth++;
                return;
            }
	
            Checks.check();
        }

        // A field not written to all reports is suppressed in the same way, by raising fieldDepth.
        if (!field.isWriteToAllReports()) {
            Checks.check();
            fieldDepth++;
            return;
        }
    }

    /**
     * Handles the end of a field, currently just reset the fieldDepth indicator if we were in one.
     *
     * @param fieldEnd
     *            The field end object.
     * @throws java.io.IOException
     *             An error was encountered writing to the output.
     */
    @Override
    public void build(ElementFieldEnd fieldEnd) throws java.io.IOException, OutputLimitationException {
        // shouldBuild always lets field ends through, so each end lowers the depth by one and
        // never below zero.
        if (fieldDepth > 0)
            fieldDepth--;
    }

    /* ====================================================== */

    /**
     * Build HTML code for hypertext link.
     *
     * @param link
     *            hypertext link.
     * @throws IOException
     */
    @Override
    public void build(ElementLink link) throws java.io.IOException {
        // Link type 1 targets an anchor in the same document, so "#" is added before the URL.
        String tag = (link.getLinkType() == 1) ? "<a href=\"#" + encodeHtml(link.getUrl()) + "\">" :
                "<a href=\"" + encodeHtml(link.getUrl()) + "\">";
        writer.write(tag);
        // The pushed tag keeps this exact open text, so reopening it after an inner close writes
        // the same href again.
        pushTag(new HtmTag(anchorTag, tag));
	}

    /**
     * Writes HTML code for the end of a link.
     *
     * @param linkEnd
     *            The link end object.
     * @throws IOException
     */
    @Override
    public void build(ElementLinkEnd linkEnd) throws java.io.IOException {
        // whole=true reopens any formatting tags opened inside the link so they carry on after it.
        closeTag(19, true);
    }

    /* ====================================================== */

    /**
     * Build HTML code for bookmark.
     *
     * @param mark
     *            marked (beginning) point in a document.
     */
    @Override
    public void build(ElementMark mark) throws java.io.IOException {
        // Bookmarks share type 19 with links, so a mark end closes the nearest anchor, whether
        // link or mark.
        String tag = "<a name=\"" + encodeHtml(mark.getName()) + "\">";
        writer.write(tag);
        pushTag(new HtmTag(anchorTag, tag));
    }

    /**
     * Writes HTML code for the end of a bookmark.
     *
     * @param markEnd
     *            The mark end object.
     * @throws IOException
     */
    @Override
    public void build(ElementMarkEnd markEnd) throws java.io.IOException {
        closeTag(19, true);
    }

    /* ====================================================== */

    @Override
    public void build(ElementPict pict) throws java.io.IOException {
		String imgFilePath;
        imgFilePath = resolveImageSource(pict);
        writer.write("<br>");
		// open tag
		writer.write("<img src=\"");
        writer.write(imgFilePath + "\"");

		// write data needed for displaying picture; true for all kinds of images but processed differently
		switch (pict.getPositionHorizontal().getValue()) {
		// Only 'c', 'l' and 'r' write an align attribute. Any other value writes none.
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
                
        // Width and height are scaled from the element's values with HtmlUnits.scaleTwips at dpi.
        writer.write(" width=\"" + HtmlUnits.scaleTwips(pict.getWidth().getValue(), dpi) + "\" height=\"" 
                + HtmlUnits.scaleTwips(pict.getHeight().getValue(), dpi) +  "\" />");
        writer.write("<br>");
        
	}

    /* ====================================================== */

    /**
     * Writes the data for the tab.
     *
     * @param tab
     *            The tab element.
     * @throws IOException
     */
    @Override
    public void build(net.evsavo.document.element.ElementTab tab) throws java.io.IOException {
        // Width is in twips, 1440 per inch, at 12 leader chars per inch. For example, 720 gives 6
        // chars and 60 gives 0, raised to the minimum of 1.
        int count = Math.max((tab.getWidth() * 12) / 1440, 1);

        String str;
        switch (tab.getLeader()) {
        // A quote leader is written as dots, and any unlisted leader as non-breaking spaces.
        case '\'':
        case '.':
            str = ".";
            break;

        case '-':
            str = "-";
            break;

        case '_':
            str = "_";
            break;

        default:
            str = "&nbsp;";
            break;
		}

        while (count-- > 0)
            writer.write(str);
    }

    /* ====================================================== */


    /**
	 * Writes the text of a display element.
     *
     * @param display
     *            The ElementDisplay piece to process.
     * @throws IOException
     */
    @Override
    public void buildText(ElementDisplay display) throws java.io.IOException {
        writeText(display.getText());
        // Text in the cell clears the pending "&nbsp;".
        nbspPending = false;
	}

    /* ====================================================== */

	/**
     * Writes the needed open tags for the next character.
     *
     * @param charPr
     *            The next characters properties.
     * @throws IOException
     */
    protected void writeCharOpenTags(ElementChar charPr) throws java.io.IOException {
        // A tag is opened only on an off-to-on transition against previousChar. A run that keeps
        // an attribute on reuses the tag that is already open.
        if (charPr.getBoldByRegion(0).getValue() && !previousChar.getBoldByRegion(0).getValue()) {
            writer.write(boldTag.openTag);
			pushTag(boldTag);
		}
        if (charPr.getItalicByRegion(0).getValue() && !previousChar.getItalicByRegion(0).getValue()) {
            writer.write(italicTag.openTag);
			pushTag(italicTag);
		}
        if (charPr.getUnderline().getType().getValue() != 0 && 
				previousChar.getUnderline().getType().getValue() == 0) {
            writer.write(underlineTag.openTag);
			pushTag(underlineTag);
		}
        if (charPr.getStrikeThrough().getValue() != 0
                && previousChar.getStrikeThrough().getValue() == 0) {
            writer.write(strikeTag.openTag);
			pushTag(strikeTag);
		}

		// Handle superscript/subscript
        if (charPr.getVertAlign().getValue() == 2 && previousChar.getVertAlign().getValue() != 2) {
            // Subscript and superscript are exclusive, so at most one of them is opened per
            // character.
            writer.write(subscriptTag.openTag);
			pushTag(subscriptTag);
        } else if (charPr.getVertAlign().getValue() == 1 && previousChar.getVertAlign().getValue() != 1) {
            writer.write(superscriptTag.openTag);
			pushTag(superscriptTag);
		}

        // After the tags are written, previousChar mirrors charPr. The next call then opens tags
        // only for attributes that switch from off to on.
        previousChar.assign(charPr, 47);
	}

    /* ====================================================== */

	/**
     * Writes the needed close tags for current state.
     *
     * @param curChar
     * @throws IOException
     */
    protected void writeCharCloseTags(ElementChar curChar) throws java.io.IOException {
        // Closes run in the reverse of the opening order. Because closeTag(..., true) reopens
        // whatever sat above the closed tag, the other active attributes stay in effect.
        if (previousChar.getVertAlign().getValue() == 1 && curChar.getVertAlign().getValue() != 1) {
			closeTag(13, true);
		}
        if (previousChar.getVertAlign().getValue() == 2 && curChar.getVertAlign().getValue() != 2) {
			closeTag(12, true);
		}

        if (previousChar.getStrikeThrough().getValue() != curChar.getStrikeThrough().getValue() && 
				curChar.getStrikeThrough().getValue() == 0) {
			closeTag(11, true);
		}
        if (previousChar.getUnderline().getType().getValue() != curChar.getUnderline().getType().getValue() && 
				curChar.getUnderline().getType().getValue() == 0) {
			closeTag(18, true);
		}
        if (previousChar.getItalicByRegion(0).getValue() && !curChar.getItalicByRegion(0).getValue()) {
			closeTag(6, true);
		}
        if (previousChar.getBoldByRegion(0).getValue() && !curChar.getBoldByRegion(0).getValue()) {
			closeTag(1, true);
		}
	}

    /* ====================================================== */

    /**
     * Writes the specified text, turning all &lt; and &gt; into &amp;lt; and &amp;gt; and handles all the fancy special
     * characters in general.
     * @param text
     *      The text to write out.
     * @throws java.io.IOException
     *      An error was encountered writing to the output.
     */
	protected void writeText(String text) throws java.io.IOException {
		// Hidden state comes from previousChar, the properties last applied, not from the text
		// itself.
		if (previousChar.getHidden().getValue())
			// hidden text
			return;
		
		for (int i = 0; i < text.length(); i++) {
			switch (text.charAt(i)) {
			case '<':
				writer.write("&lt;");
				break;

			case '>':
				writer.write("&gt;");
				break;

			case '&':
				writer.write("&amp;");
				break;
				
			case '\"':
				writer.write("&quot;");
				break;

			default:
				// Characters are escaped the same way as in encodeHtml except for the apostrophe.
				// Other characters pass through unchanged when the output is UTF-8 or the current
				// font has a nonzero codepage.
				if (utf8 || (document.getHeader().getFont(previousChar.getFont().getAscii().getValue())
						.getCodepage() != 0)) {
					writer.write(text.charAt(i));
				} else {
					writer.write(((int) text.charAt(i) & 0x00ff));
				}
				break;
			}
		}
	}

    /* ====================================================== */

	/**
	 * Find the size bucket we want to use. We ignore the fonts and such and wrap things up into one of 7 buckets.
     * @param size -
     *      The size of the character in points*2.
     * @return The new bucket index.
     */
    protected int sizeBucket(int size) {
        // Sizes are in half-points. For example, 24 (12 pt) falls in bucket 3, and anything 80 or
        // more (40 pt) in bucket 7.
        if (size < 20)
            return 1;
        if (size < 24)
            return 2;
        if (size < 32)
            return 3;
        if (size < 48)
            return 4;
        if (size < 64)
            return 5;
        if (size < 80)
            return 6;
        return 7;
    }

    /**
	 * Gets the source to put into the &lt;image&gt; tag for this image. Either returns a base64 encoded image or the
	 * image filename.
     * @param pict
     * @return The file name as it will be written into the html.
	 */
	protected String resolveImageSource(ElementPict pict) throws IOException {
		String imgFilePath;
        // An image is converted and registered when its number is past the end of the list, or
        // when its entry has neither a name nor base64 data. Otherwise the stored entry is reused.
        if ((pict.getNum() >= images.size() || (StringUtils.isEmpty(((HtmlImage) images.get(pict.getNum())).getName())
                && StringUtils.isEmpty(((HtmlImage) images.get(pict.getNum())).data.getBase64())))
                ) {
			DocHeader.PictData imData = document.getHeader()
					.getPicture(pict.getImageIndex());
                    FullImage hi = ImageHandler.bitmapToBitmap(imData.getData(),
                            imData.getBitmapType(), imageTypes, imageDpi, imageDpi,
                            pict.getWidth().getValue(), pict.getHeight().getValue());
                    String sAutoImage = HtmlImage.typeToStr(hi.getFormat());
                    // Each mode pads the image list with placeholders up to this image's number
                    // before filling in its entry.
                    if (processor.isEmbedImages()) {
                        // write out a base64 encoded image within src=""       
                        while (pict.getNum() >= images.size())
                            images.add(new HtmlImage(true));
                        HtmlImage ti = (HtmlImage) images.get(pict.getNum());
                        imgFilePath = "data:image/png;base64," + ti.data.encode(hi.getData());
                    } else if (processor.getFilePath() != null) {
                        // filePath and fileName provided, so write out images as separate files
                        while (pict.getNum() >= images.size())
                            images.add(new HtmlImage(""));
                        HtmlImage ti = (HtmlImage) images.get(pict.getNum());
                        // The file prefix is padded with 'a' to at least 3 chars. For example, "x"
                        // becomes "xaa".
                        StringBuffer files = new StringBuffer(processor.getFilePrefix());
                        while (files.length() < 3)
                            files.append('a');
                        File temp = null;
                        try {
                            temp = LicenseUtils.createTempFile(processor.getFilePath(),
                                    files.toString(), "." + sAutoImage);
                        } catch (java.io.IOException e) {
                            throw new java.io.IOException(e.getMessage() + " - " + processor.getFilePath()); // add the path to the message
                        }
                        ti.data.setName(temp.getAbsolutePath());
                        ti.data.setFormat(hi.getFormat());
                        // The src uses the HTML path plus the temp file's own name, not its
                        // absolute path.
                        imgFilePath = processor.getHtmlPath() + '/' + temp.getName();

                        // write out the file
                        FileOutputStream Binfile = new FileOutputStream(temp);
                        Binfile.write(hi.getData());
                        Binfile.close();

                    } else {
                        // no filePath & fileName provided
                        // no file writing and base64 are supported
                        // only file link can be setup as source
                        while (pict.getNum() >= images.size()) {
                            images.add(new HtmlImage()); 
                            HtmlImage ti = (HtmlImage) images.get(images.size() - 1);
                            // A separator is added only when the HTML path is non-empty and lacks
                            // a trailing slash. For example, path "img", prefix "r", index 3 and
                            // type png give "img/r3.png".
                            if (processor.getHtmlPath() == null)
                                ti.data.setName("image" + (images.size() - 1) + "." + sAutoImage);
                            else if (processor.getHtmlPath().length() == 0 || processor.getHtmlPath().endsWith("/")
                                    || processor.getHtmlPath().endsWith("\\"))
                                ti.data.setName(processor.getHtmlPath()
                                        + (processor.getFilePrefix() == null ? "" : processor.getFilePrefix())
                                        + (images.size() - 1) + "." + sAutoImage);
                            else
                                ti.data.setName(processor.getHtmlPath() + '/'
                                        + (processor.getFilePrefix() == null ? "" : processor.getFilePrefix())
                                        + (images.size() - 1) + "." + sAutoImage);
                        }
                        // In this mode no file is written. The converted bytes stay on the image
                        // entry.
                        HtmlImage ti = (HtmlImage) images.get(pict.getNum());
                        imgFilePath = ti.getName();
                        ti.data.setFormat(hi.getFormat());
                        ti.data.setData(hi.getData());
                    }

		} else {
			// the image is already known
			HtmlImage ti = (HtmlImage) images.get(pict.getNum());
			// The src for a known image is rebuilt from the stored entry using the same mode as
			// above.
			if (processor.isEmbedImages())
				imgFilePath = "data:image/png;base64," + ti.data.getBase64();
			else if (processor.getFilePath() != null)
				imgFilePath = processor.getHtmlPath() + '/' + new File(ti.getName()).getName();
			else
				imgFilePath = ti.getName();
		}
		return imgFilePath;
	}

    /* ====================================================== */

	/**
	 * Converts the value to a 2 digit lowercase hex string usable for html color.
     * @param val Value to convert, 0 - 255.
     * @return The 2 digit hex string.
	 */
	protected String toTwoDigitHex(int val) {
        // Only values 0-255 give two digits. For example, 10 gives "0a".
        String str = Integer.toHexString(val);
        if (str.length() == 2)
            return str;
        return ("0" + str);
	}

	/* ====================================================== */

	/**
	 * Handles getting out all of the tags of the specified type. If whole is set, we will also reopen the inner tags
	 * that were closed and tell the calling method by returning null. Otherwise the list of whatever inner tags we
	 * closed is returned and the calling object can decide what to do with them (not surprisingly, reopen them).
     * @param type The type of the tag to close.
     * @param whole - Reopen the inner tags that were closed.
     * @return The inner tags closed, or null if whole is set.
     * @throws java.io.IOException
     *      An error was encountered writing to the output.
	 */
    protected ElementList closeTag(int type, boolean whole) throws java.io.IOException {
		ElementList pCloseTags = new ElementList();
		// verify the tag is in the tag stack
		boolean fndTag = false;

		// Search from the top of the stack for the nearest open tag of this type. If none is open,
		// nothing is written and an empty list is returned, so closing a tag that was never opened
		// does nothing.
		ListIterator it = tagStack.listIterator(tagStack.size());
		while (it.hasPrevious()) {
			TagChairPair tagState = (TagChairPair) it.previous();
			if (tagState.tag.type == type) {
				fndTag = true;
				break;
			}
		}
		if (!fndTag)
			return pCloseTags;

		ElementChar chPrevBeforePop = null;
		// Pop and write close tags from the top down to the first tag of the requested type,
		// including it. Closing an outer tag therefore also closes every tag opened inside it,
		// which keeps the HTML properly nested.
		while (!tagStack.isEmpty()) {
            TagChairPair tagState = (TagChairPair) tagStack.removeTop();
            writer.write(tagState.tag.closeTag);

			// If we pop off a restoresState tag, we have to back up all attributes to the state that was set when the push was made!
			if (tagState.tag.restoresState) {
				// Tags with their own case only reset that one attribute on previousChar. This way
				// the next character reopens the attribute if it still needs it.
				switch (tagState.tag.type) {
				case 1:
					previousChar.getBold().setValue(false);
					break;

				case 6:
					previousChar.getItalic().setValue(false);
					break;

				case 18:
					previousChar.getUnderline().getType().setValue(0);
					break;

				case 11:
					previousChar.getStrikeThrough().setValue(0);
					break;

				case 12:
				case 13:
					previousChar.getVertAlign().setValue(0);
					break;

				default:
                    // Span, font and other state-restoring tags without a case of their own fall
                    // back to the snapshot taken when they were pushed. A later pop overwrites an
                    // earlier one, so the snapshot from the lowest such tag popped wins. That is
                    // the state from before the first of them was opened.
                    chPrevBeforePop = tagState.charState;
					break;
			}
			}

            // The matched tag is closed but not added to the list, so it is never reopened.
            if (tagState.tag.type == type)
				break;

            pCloseTags.append(tagState);
		}

		// The snapshot is applied only after the loop, once all popping is done.
		if (chPrevBeforePop != null)
			previousChar.assign(chPrevBeforePop, 47);

		// The list holds the tags closed above the match, in the order they were popped (innermost
		// first). With whole set they are reopened at once and null is returned.
		if (!whole)
			return pCloseTags;

		writeClosingTags(pCloseTags);
		return null;
	}

    /**
     * Reopens the given tags and pushes them back onto the tag stack.
     * @param pCloseTags
     *      List of tags to reopen.
     * @throws java.io.IOException
     *      An error was encountered writing to the output.
     */
    protected void writeClosingTags(ElementList pCloseTags) throws java.io.IOException {
		// Each tag is reopened with its stored open text and pushed again, which takes a fresh
		// char snapshot.
		while (!pCloseTags.isEmpty()) {
            TagChairPair tagState = (TagChairPair) pCloseTags.takeNext();
            writer.write(tagState.tag.openTag);
			pushTag(tagState.tag);
		}
	}

	/**
	 * Adds a tag to the pile we have currently open. Remember the tag AND the current effective char properties, since
	 * a pop will return to those.
     * @param tag
     */
	protected void pushTag(HtmTag tag) {
		// The wrapper copies previousChar only for tags that restore state, and closeTag needs
		// that snapshot to undo them.
		tagStack.add(new TagChairPair(tag));
	}

	private static String encodeHtml(String value) {
		// A null value returns null. Unlike writeText, this also escapes the apostrophe, since
		// attributes here may be quoted with either quote.
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			switch (ch) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(ch); break;
			}
		}
		return sb.toString();
	}

	private boolean writeFormControl(ElementSource field) throws IOException {
        // Nothing is written and false is returned unless the field has an extent in the current
        // paragraph.
        if (field.getExtent(currentPara) != null) {
            if (field instanceof ElementTextInput) {
                ElementTextInput formField = (ElementTextInput) field;
                writer.write("<input name='" + encodeHtml(formField.getName()) + "' type='text' id='" + encodeHtml(formField.getName()) + "'");
                if (formField.getDefaultText() != null)
                    writer.write(" value='" + encodeHtml(formField.getDefaultText()) + "'");
                if (formField.getMaxLength() > 0)
                    writer.write(" maxlength='" + formField.getMaxLength() + "'");
                writer.write("/>");
            } else if (field instanceof ElementDropDown) {
                ElementDropDown dropDown = (ElementDropDown) field;
                writer.write("<select name='" + encodeHtml(dropDown.getName()) + "' id='" + encodeHtml(dropDown.getName()) + "'>");
                // Only the entry at getIndexResult() is marked selected.
                for (int i = 0; i < dropDown.getListEntries().length; ++i) {
                    if (i != dropDown.getIndexResult())
                        writer.write("<option>" + encodeHtml(dropDown.getListEntries()[i]) + "</option>");
                    else
                        writer.write("<option selected='selected'>" + encodeHtml(dropDown.getListEntries()[i]) + "</option>");
                }
                writer.write("</select>");
            } else if (field instanceof ElementCheckBox) {
                ElementCheckBox checkbox = (ElementCheckBox) field;
                writer.write("<input name='" + encodeHtml(checkbox.getName()) + "' type='checkbox' id='" + encodeHtml(checkbox.getName()) + "'");
                if (checkbox.isChecked())
                    writer.write(" checked='CHECKED'");
                writer.write("/>");
            }
            // Any other source type with an extent writes nothing but still returns true, so its
            // content is skipped as well.
            return true;
        }
        return false;
    }

    /* ====================================================== */

    protected static class HtmTag {
        /**
         * Type is the key closeTag matches on. restoresState marks inline formatting tags whose
         * popping must roll back the character state.
         */
        int type;
        String openTag;
        String closeTag;
        boolean restoresState;

        HtmTag(int type, String openTag, String closeTag, boolean restoresState) {
            this.type = type;
            this.openTag = openTag;
            this.closeTag = closeTag;
            this.restoresState = restoresState;
        }

        /**
         * Copies type, close text and restore flag, but uses a specific open text such as a link's
         * href.
         */
        HtmTag(HtmTag tag, String openTag) {
            this.type = tag.type;
            this.openTag = openTag;
            this.closeTag = tag.closeTag;
            this.restoresState = tag.restoresState;
		}

        @Override
        public String toString() {
            return openTag + "." + closeTag;
        }
    }

    /* ====================================================== */

    protected class TagChairPair {
        /**
         * The pairing of a tag with the character state in effect just before it was pushed.
         */
        HtmTag tag;
        ElementChar charState;

        public TagChairPair(HtmTag tag) {
            this.tag = tag;
            // The snapshot is a copy, so later changes to previousChar do not affect it.
            if (tag.restoresState)
                charState = new ElementChar(previousChar);
            else
                charState = null;
        }
    }

    /* ====================================================== */

}
