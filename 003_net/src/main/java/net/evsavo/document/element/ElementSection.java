package net.evsavo.document.element;

import java.util.ArrayList;
import java.util.List;

import net.evsavo.document.Background;
import net.evsavo.document.BoolProperty;
import net.evsavo.document.BorderProperty;
import net.evsavo.document.BorderProvider;
import net.evsavo.document.DocHeader;
import net.evsavo.document.IntProperty;
import net.evsavo.document.PageHeader;
import net.evsavo.document.StringProperty;
import net.evsavo.document.TextDirection;
import net.evsavo.document.element.word.ColumnsProperty;
import net.evsavo.document.element.word.FootnoteProperty;
import net.evsavo.document.Property;
import net.evsavo.env.DebugTrace;

/**
 * A section. Stores the margins, header/footer margins, and similar properties of the header.
 */
public
class ElementSection extends Element implements BorderProvider
{
    /**
     * Margins, header/footer offsets and paper sizes use 1440 units per inch, as the defaults
     * below show.
     */
    private IntProperty marginLeft;
    /** Margin to the top of the text. */
    private IntProperty marginTop;
    private IntProperty marginRight;
    /** Margin to the bottom of the text. */
    private IntProperty marginBottom;
    /** Header margin from the top of the page. */
    private IntProperty hdrY;
    /** Footer margin from the bottom of the page. */
    private IntProperty ftrY;
    private IntProperty printBinFirstPage;
    private IntProperty printBinPages;
    private BoolProperty landscape;
    /** Width of paper. */
    private IntProperty paperWidth;
    /** Height of paper. */
    private IntProperty paperHeight;
    /** Size of gutter. */
    private IntProperty gutterWidth;
    /** Number to start numbering pages. */
    private IntProperty pageStartNum;
    /** Set if we should restart the page numbering here. */
    private BoolProperty pageRestart;
    /** Set if we should use the title page for this section. */
    private BoolProperty titlePage;
    /** True if gutter to right, else left. */
    private BoolProperty gutterRight;
    /** True gutter on top, else on side. */
    private BoolProperty gutterParallel;
    private StringProperty filename;
    // the name of the attached template
    private StringProperty link2LayoutFilename;
    private BoolProperty bidi;// w:bidi; note: Specifies that for a right-handed section, the footers and the headers should be right-handed.
    private StringProperty lnNumType;// w:lnNumType; note: Specifies that line numbers are to be printed for this section.
    private TextDirection textDirection;// w:textDirection; note: Specifies what direction and rotation of the text flow should be used for this section.
    protected BorderProperty pageBorder;
    protected BoolProperty formProt;// w:formProt; form protection
    private Background background;// w:background

    private int numPages;
    /**
     * Eight slots indexed by the HEADER_ and FOOTER_ constants. Lookups by index assume every slot
     * holds a PageHeader.
     */
    private PageHeader headers[];
    /** One of the BREAK_ values. */
    private int pageBreak;
    /** Page break setting used for the output file. */
    private int pageBreakOutput;
    /** The document header.  */
    private DocHeader docHdr;

    private ColumnsProperty columns;

    private FootnoteProperty footnotes; // note: footnotes & endnotes where they should appear

    /** No page break, just end here.  */
    public final static int BREAK_NONE = 0;
    /** Page break, new page always.  */
    public final static int BREAK_PAGE = 1;
    /** Page break to the next even (even starting from 1) page.  */
    public final static int BREAK_EVEN = 2;
    /** Page break to the next odd (odd starting from 1) page.  */
    public final static int BREAK_ODD = 3;
    /** Column break.  */
    public final static int BREAK_COLUMN = 4;

    /** First odd or even header.  */
    public final static int HEADER = 0;
    /** First page header.  */
    public final static int HEADER_FIRST = 1;
    /** First odd header.  */
    public final static int HEADER_RIGHT = 2;
    /**
     * Odd pages use the right-hand slot, so ODD and RIGHT share index 2 and EVEN and LEFT share 3.
     * The footer constants mirror this at 6 and 7.
     */
    public final static int HEADER_ODD = 2;
    /** First even header.  */
    public final static int HEADER_LEFT = 3;
    public final static int HEADER_EVEN = 3;

    /** Last odd or even footer.  */
    public final static int FOOTER = 4;
    /** Last page footer.  */
    public final static int FOOTER_FIRST = 5;
    /** Last odd footer.  */
    public final static int FOOTER_RIGHT = 6;
    public final static int FOOTER_ODD = 6;
    /** Last even footer.  */
    public final static int FOOTER_LEFT = 7;
    public final static int FOOTER_EVEN = 7;

    /** The number of headers/footers we support.  */
    public final static int NUM_HEADERS = 8;

    public
    ElementSection(DocHeader docHdr) {
        add(docHdr);
    }

    /**
     * Resets every property to its default and allocates fresh objects. The copy constructor
     * relies on this so that assign has targets of its own.
     */
    private void
    add(DocHeader docHdr) {
        this.docHdr = docHdr;

        marginLeft = new IntProperty(1800);
        marginTop = new IntProperty(1440);
        marginRight = new IntProperty(1800);
        marginBottom = new IntProperty(1440);
        hdrY = new IntProperty(720); // 1/2 inch below top of page
        ftrY = new IntProperty(720); // 1/2 inch above bottom of page
        landscape = new BoolProperty();
        // 12240 x 15840 is 8.5 x 11 inches at 1440 per inch. After the default margins the text
        // area is 8640 x 12960.
        paperWidth = new IntProperty(12240); // 8.5 x 11 letter, portrait
        paperHeight = new IntProperty(15840);
        printBinFirstPage = new IntProperty(1);
        printBinPages = new IntProperty(1);
        gutterWidth = new IntProperty(0); // no gutter
        pageStartNum = new IntProperty(1);
        pageRestart = new BoolProperty();
        titlePage = new BoolProperty();
        gutterRight = new BoolProperty();
        gutterParallel = new BoolProperty();
        filename = new StringProperty();
        link2LayoutFilename = new StringProperty();
        pageBorder = new BorderProperty(false,false);
        background = new Background();
        bidi = new BoolProperty();
        lnNumType = new StringProperty();
        textDirection = new TextDirection();
        formProt = new BoolProperty(false);

        pageBreak = BREAK_PAGE;
        pageBreakOutput = BREAK_PAGE;
        numPages = 1;

        headers = new PageHeader[NUM_HEADERS];
        for (int i = 0; i < headers.length; ++i)
            headers[i] = new PageHeader();

        columns = new ColumnsProperty();
        footnotes = new FootnoteProperty();
    }

    /**
     * docHdr is shared with the source, not copied.
     */
    public ElementSection(ElementSection section, boolean needCopyHeader) {
        super(section);
        add (section.docHdr);
        assign(section, needCopyHeader);
    }


    /**
     * Copies values into this section's own property objects. With needCopyHeader false the
     * headers array is left as it is, not cleared.
     */
    public void assign(ElementSection section, boolean needCopyHeader) {
        this.marginLeft.assign(section.marginLeft, Property.MODE_ASSIGN);
        this.marginTop.assign(section.marginTop, Property.MODE_ASSIGN);
        this.marginRight.assign(section.marginRight, Property.MODE_ASSIGN);
        this.marginBottom.assign(section.marginBottom, Property.MODE_ASSIGN);
        this.hdrY.assign(section.hdrY, Property.MODE_ASSIGN);
        this.ftrY.assign(section.ftrY, Property.MODE_ASSIGN);
        this.landscape.assign(section.landscape, Property.MODE_ASSIGN);
        this.paperWidth.assign(section.paperWidth, Property.MODE_ASSIGN);
        this.paperHeight.assign(section.paperHeight, Property.MODE_ASSIGN);
        this.printBinFirstPage.assign(section.printBinFirstPage, Property.MODE_ASSIGN);
        this.printBinPages.assign(section.printBinPages, Property.MODE_ASSIGN);
        this.gutterWidth.assign(section.gutterWidth, Property.MODE_ASSIGN);
        this.pageStartNum.assign(section.pageStartNum, Property.MODE_ASSIGN);
        this.pageRestart.assign(section.pageRestart, Property.MODE_ASSIGN);
        this.titlePage.assign(section.titlePage, Property.MODE_ASSIGN);
        this.gutterRight.assign(section.gutterRight, Property.MODE_ASSIGN);
        this.gutterParallel.assign(section.gutterParallel, Property.MODE_ASSIGN);
        this.filename.assign(section.filename, Property.MODE_ASSIGN);
        this.link2LayoutFilename.assign(section.link2LayoutFilename, Property.MODE_ASSIGN);
        this.formProt.assign(section.formProt, Property.MODE_ASSIGN);
        this.pageBreak = section.pageBreak;
        this.pageBreakOutput = section.pageBreakOutput;
        this.numPages = section.numPages;
        this.pageBorder.assign(section.pageBorder, Property.MODE_ASSIGN);
        this.background.assign(section.background, Property.MODE_ASSIGN);
        this.bidi.assign(section.bidi, Property.MODE_ASSIGN);
        this.lnNumType.assign(section.lnNumType, Property.MODE_ASSIGN);
        this.textDirection.assign(section.textDirection, Property.MODE_ASSIGN);

        if (needCopyHeader) {
            // New PageHeaders are filled by assign so the two sections never share a header
            // object.
            this.headers = new PageHeader[NUM_HEADERS];
            for (int i = 0; i < headers.length; ++i)
                this.headers[i] = new PageHeader();

            for (int i = 0; i < headers.length; ++i)
                this.headers[i].assign(section.headers[i]);
        }

        this.columns.assign(section.columns, Property.MODE_ASSIGN);
        this.footnotes.assign(section.footnotes, Property.MODE_ASSIGN);
    }


    public StringProperty getFilename() {
        return filename;
    }

    public ElementSection duplicate(int startPos, int endPos) {
        ElementSection section;

        // Only endPos 3 copies the headers. Any other value yields eight empty PageHeaders.
        // startPos is ignored.
        if (endPos != 0) {
            return new ElementSection(this, endPos == 3);
        } else {
            section = new ElementSection(this, false);
            section.headers = new PageHeader[NUM_HEADERS];
            for (int i = 0; i < headers.length; ++i)
                section.headers[i] = new PageHeader();
            return section;
        }
    }

    public StringProperty getLayoutFilename() {
        return link2LayoutFilename;
    }

    public int getType() {
        return TYPE_SECTION;
    }

    public int getPageBreak() {
        return pageBreak;
    }

    public void setPageBreak(int pageBreak) {
        this.pageBreak = pageBreak;
    }


    public int getNumPageBreaks(int pageNum, ElementSection newSection) {
        // Returns the number of page breaks before the next section. Even and odd breaks add a
        // blank page when the current page already has the wanted parity. BREAK_EVEN on page 4
        // gives 2, so text resumes on page 6; on page 5 it gives 1.
        if (pageBreak == BREAK_PAGE)
            return 1;

        if (pageBreak == BREAK_EVEN)
            return (pageNum & 1) == 0 ? 2 : 1;

        if (pageBreak == BREAK_ODD)
            return (pageNum & 1) == 1 ? 2 : 1;

        // BREAK_NONE and BREAK_COLUMN start no new page unless the next section's paper size
        // differs. With no next section none is needed.
        if (newSection == null)
            return 0;

        return (newSection.getPaperWidth().getValue() == getPaperWidth().getValue() &&
                newSection.getPaperHeight().getValue() == getPaperHeight().getValue()) ? 0 : 1;
    }

    public int getNumPageBreaksOutput() {
        return pageBreakOutput;
    }

    public void setNumPageBreaksOutput(int pageBreakOutput) {
        this.pageBreakOutput = pageBreakOutput;
    }

    public IntProperty getMarginBottom()
    {
        return marginBottom;
    }

    public int
    getTrueBottomMargin(int pageNum) {
        // Only page 1 counts as the section's first page here.
        PageHeader hdr = headers[getIndex(pageNum, false, pageNum == 1)];

        // A footer of height 0 leaves the plain margin. Otherwise the body must clear the footer:
        // ftrY 720 plus a 900-high footer gives 1620, which beats the default 1440.
        if (hdr.getHeight() == 0)
            return marginBottom.getValue();

        return Math.max(ftrY.getValue() + hdr.getHeight(), marginBottom.getValue());
    }

    public IntProperty getMarginTop()
    {
        return marginTop;
    }

    public int
    getTrueTopMargin(int pageNum) {
        PageHeader hdr = headers[getIndex(pageNum, true, pageNum == 1)];

        // Same rule as the bottom margin, using hdrY and the header picked for this page.
        if (hdr.getHeight() == 0)
            return marginTop.getValue();
        else
            return Math.max(hdrY.getValue() + hdr.getHeight(), marginTop.getValue());
    }

    public IntProperty getMarginLeft()
    {
        return marginLeft;
    }

    public IntProperty getMarginRight()
    {
        return marginRight;
    }

    public int getTextWidth() {
        // Nothing is clamped; margins wider than the paper give a negative width.
        return paperWidth.getValue() - marginLeft.getValue() - marginRight.getValue();
    }

    public int getTextHeight() {
        return paperHeight.getValue() - marginTop.getValue() - marginBottom.getValue();
    }

    public IntProperty getPaperWidth()
    {
        return paperWidth;
    }

    public IntProperty getPaperHeight()
    {
        return paperHeight;
    }

    public IntProperty getGutterWidth()
    {
        return gutterWidth;
    }

    public IntProperty getPageStartNum()
    {
        return pageStartNum;
    }

    public BoolProperty getPageRestart() {
        return pageRestart;
    }

    public IntProperty getMarginHeader() {
        return hdrY;
    }
    public IntProperty getMarginFooter() {
        return ftrY;
    }

    public IntProperty getPrintBinFirstPage() {
        return printBinFirstPage;
    }
    public IntProperty getPrintBinPages() {
        return printBinPages;
    }

    public BoolProperty getTitlePage() {
        return titlePage;
    }

    public BoolProperty getGutterRight() {
        return gutterRight;
    }

    public BoolProperty getGutterParallel() {
        return gutterParallel;
    }

    public BoolProperty getLandscape()
    {
        return landscape;
    }

    public String getAttrOrient() {
        return (landscape.getValue() ? "landscape" : "portrait");
    }

    public BoolProperty getBidi() {
        return bidi;
    }

    public StringProperty getLnNumType() {
        return lnNumType;
    }

    public TextDirection getTextDirection() {
        return textDirection;
    }

    public BoolProperty getFormProt() {
        return formProt;
    }


    public int
    getNumPages()
    {
        return numPages;
    }

    public void
    setNumPages(int numPages)
    {
        this.numPages = numPages;
    }

    public void
    setHeader(int index, PageHeader header)
    {
        headers[index] = header;
    }

    public PageHeader
    getHeader(int index)
    {
        return headers[index];
    }

    public DocHeader
    getDocHeader()
    {
        return docHdr;
    }

    /**
     * Get a list of all headers for the section.
     * @return A List containing only PageHeader instances.
     */
    public List getAllHeaders() {
        List rc = new ArrayList();
        for (int i = 0; i < headers.length; ++i)
            rc.add(headers[i]);

        return rc;
    }

    /**
     * Fill in any headers/footers we don't define from the passed-in section.
     * @param section The section to copy missing headers/footers from; may be null.
     */
    public void
    copyHeaders(ElementSection section)
    {
        PageHeader hdrFtr;

        // Headers defined here are marked first. Missing ones are copied from section into new
        // objects marked not first. With a null section only the marking happens.
        for (int i = 0; i < NUM_HEADERS; ++i) {
            hdrFtr = getHeader(i);
            if (hdrFtr != null && hdrFtr.exists())
                hdrFtr.setFirst(true);
            else if (section != null && section.getHeader(i) != null && section.getHeader(i).exists()) {
                headers[i] = new PageHeader();
                headers[i].assign(section.getHeader(i));
                headers[i].setFirst(false);
            }
        }
    }

    /**
     * Return the index for a page.
     * @param pageNum The page number we want the index for.
     * @param isHeader true if this is a header (false if footer).
     * @param isFirst true if this is the first page of the section.
     * @return The index into the header/footer array (0 to NUM_HEADERS-1).
     */
    public int
    getIndex(int pageNum, boolean isHeader, boolean isFirst)
    {
        // The title-page slot is used only on the first page, and only when titlePage is set.
        if (isFirst && getTitlePage().getValue())
            return (isHeader ? HEADER_FIRST : FOOTER_FIRST);

        // if we restart the pages, offset by the start number.
        if (pageRestart.getValue())
            pageNum += pageStartNum.getValue()+1;

        // right/left
        if (docHdr.isFacingPages()) {
            // Odd numbers pick the right-hand slot. Without facing pages a single slot serves
            // every page.
            if ((pageNum & 0x01) == 1)
                return (isHeader ? HEADER_RIGHT : FOOTER_RIGHT);
            else
                return (isHeader ? HEADER_LEFT : FOOTER_LEFT);
        }
        else
            return (isHeader ? HEADER : FOOTER);
    }

    /**
     * Check if the index is a header or footer.
     * @param index An index into the headers (e.g. the value returned by getIndex()).
     * @return true if this is a header, else false.
     */
    public boolean
    isHeader(int index)
    {
        // Relies on headers occupying indexes 0 to 3 and footers 4 to 7.
        return (HEADER <= index && index <= HEADER_LEFT);
    }

    public ColumnsProperty getColumns() {
        return columns;
    }

    public void removeAllHeaders() {
        // All eight slots are null afterwards, so each needs a PageHeader set before any lookup by
        // index.
        headers = new PageHeader[NUM_HEADERS];
        pageBreak = BREAK_NONE;
        pageBreakOutput = BREAK_NONE;
    }

    public FootnoteProperty getFootnotes() {
        return footnotes;
    }

    public void adjustForImport(ElementSection section) {
        // As in removeAllHeaders, all slots end up null; only the column settings are taken from
        // section.
        headers = new PageHeader[NUM_HEADERS];
        pageBreak = BREAK_NONE;
        pageBreakOutput = BREAK_NONE;
        DebugTrace.trace();

        this.columns.assign(section.columns, Property.MODE_ASSIGN);
    }

    public BorderProperty getBorder() {
        return pageBorder;
    }

    public Background getBackground() {
        return background;
    }

    /**
     * Informational message describing us. Used for debugging.
     * @return A debug message.
     */
    public java.lang.String
    toString()
    {
        StringBuffer buf;

        buf = new StringBuffer("section{" +
                               "margins: left:" + marginLeft.getValue() +
                               ",top:" + marginTop.getValue() +
                               ",right:" + marginRight.getValue() +
                               ",bottom:" + marginBottom.getValue() +
                               ", hdrY:" + hdrY.getValue() +
                               ",ftrY:" + ftrY.getValue() +
                               ",paper:" + paperWidth.getValue() + "x" + paperHeight.getValue() +
                               (titlePage.getValue() ? " \\titlepg" : " "));
        // BREAK_COLUMN and unknown values append nothing.
        switch (pageBreak) {
            case BREAK_NONE:
                buf.append("BREAK_NONE ");
                break;
            case BREAK_PAGE:
                buf.append("BREAK_PAGE ");
                break;
            case BREAK_EVEN:
                buf.append("BREAK_EVEN ");
                break;
            case BREAK_ODD:
                buf.append("BREAK_ODD ");
                break;
        }

        buf.append("header[");
        for (int i = 0; i < headers.length; ++i)
            buf.append(headers[i].exists() + ",");

        return buf.toString() + "]}";
    }
}
