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
import net.evsavo.env.Checks;

/**
 * A section, aka a document, a page section, etc..
 */
public class ElementSection extends Element implements BorderProvider {

    /**
     * Margins and header/footer positions in twips (1440 twips=1 inch).
     */
    private IntProperty marginLeft, marginTop, marginRight, marginBottom, hdrY, ftrY;
    private IntProperty printBinFirstPage, printBinPages;
    private BoolProperty landscape;
    private IntProperty paperWidth, paperHeight, gutterWidth;
    private IntProperty pageStartNum;
    private BoolProperty pageRestart;
    private BoolProperty titlePage, gutterRight, gutterParallel;
    private StringProperty filename, link2LayoutFilename;
    private BoolProperty bidi;
    private StringProperty lnNumType;
    private TextDirection textDirection;
    private int numPages;
    private PageHeader[] headers;
    /**
     * pageBreak holds one of the BREAK_ constants. pageBreakOutput holds a count of breaks; it is
     * initialised with BREAK_PAGE and BREAK_NONE, which equal 1 and 0.
     */
    private int pageBreak, pageBreakOutput;
    private DocHeader docHdr;
    private ColumnsProperty columns;
    private FootnoteProperty footnotes;
    /**
     * Type of page break before section
     */
    public static final int BREAK_NONE = 0, BREAK_PAGE = 1, BREAK_EVEN = 2, BREAK_ODD = 3, BREAK_COLUMN = 4;
    /**
     * Indexes into headers[].
     */
    public static final int HEADER = 0, HEADER_FIRST = 1, HEADER_RIGHT = 2, HEADER_ODD = 2, HEADER_LEFT = 3, HEADER_EVEN = 3,
            FOOTER = 4, FOOTER_FIRST = 5, FOOTER_RIGHT = 6, FOOTER_ODD = 6, FOOTER_LEFT = 7, FOOTER_EVEN = 7;
    /**
     * Eight slots cover indexes 0-7. The ODD/EVEN names are aliases of RIGHT/LEFT, so they share
     * slots.
     */
    public static final int NUM_HEADERS = 8;

    /**
     * Page border and background to user apply to this section. Only for diff trackers.
     */
    protected BorderProperty pageBorder;

    /**
     * Do any form fields (or table of contents) exist in this section.
     */
    protected BoolProperty formProt;

    /**
     * Create a new section with default values. Default paper size is the US Letter size.
     */
    public ElementSection(DocHeader docHeader) {
        super();
        add(docHeader);
    }

    /**
     * Shared by both constructors so every property object and all eight header slots exist before
     * anything reads or assigns them. Defaults are US Letter with 1.25" side and 1" top/bottom
     * margins.
     */
    private void add(DocHeader docHeader) {
        docHdr = docHeader;
        this.marginLeft = new IntProperty(1800); // 1 1/4" margins
        this.marginTop = new IntProperty(1440); // 1" margins
        this.marginRight = new IntProperty(1800); // 1 1/4" margins
        this.marginBottom = new IntProperty(1440); // 1" margins
        this.hdrY = new IntProperty(720); // .5" header/footer margins
        this.ftrY = new IntProperty(720); // .5" header/footer 
        this.landscape = new BoolProperty();

        // default paper size is the letter size
        this.paperWidth = new IntProperty(12240);
        // 12240 x 15840 twips is 8.5" x 11".
        this.paperHeight = new IntProperty(15840);
        this.printBinFirstPage = new IntProperty(1);
        this.printBinPages = new IntProperty(1);
        this.gutterWidth = new IntProperty(0);
        this.pageStartNum = new IntProperty(1);
        this.pageRestart = new BoolProperty();
        this.titlePage = new BoolProperty();
        this.gutterRight = new BoolProperty();
        this.gutterParallel = new BoolProperty();
        filename = new StringProperty();
        link2LayoutFilename = new StringProperty();
        this.pageBorder = new BorderProperty(false, false);
        this.bidi = new BoolProperty();
        this.lnNumType = new StringProperty();
        this.textDirection = new TextDirection();
        this.formProt = new BoolProperty(false);

        // A new section starts on a new page unless told otherwise.
        this.pageBreak = BREAK_PAGE;
        this.pageBreakOutput = BREAK_PAGE;

        this.numPages = 1;
        // Every slot gets an empty header, so margin and index lookups never meet a null slot on a
        // freshly built section.
        headers = new PageHeader[NUM_HEADERS];
        for (int i = 0; i < headers.length; i++)
            headers[i] = new PageHeader();

        this.columns = new ColumnsProperty();

        this.footnotes = new FootnoteProperty();
    }

    /**
     * Create a section with the same attributes.
     *
     * @param section section to duplicate.
     */
    public ElementSection(ElementSection section, boolean deepCopy) {
        super(section);
        // add() must run before assign(), because assign() calls assign on every property object
        // and they must already exist.
        add(section.docHdr);
        assign(section, deepCopy);
    }

    /**
     * Set our properties to match page.
     *
     * @param section The section to copy the attributes from.
     */
    public void assign(ElementSection section, boolean deepCopy) {
        // Assigns into the property objects this section already holds rather than replacing them,
        // so a caller keeping a reference from a getter still sees this section's values
        // afterwards.
        this.marginLeft.assign(section.marginLeft, 47);
        this.marginTop.assign(section.marginTop, 47);
        this.marginRight.assign(section.marginRight, 47);
        this.marginBottom.assign(section.marginBottom, 47);
        this.hdrY.assign(section.hdrY, 47);
        this.ftrY.assign(section.ftrY, 47);
        this.landscape.assign(section.landscape, 47);
        this.paperWidth.assign(section.paperWidth, 47);
        this.paperHeight.assign(section.paperHeight, 47);
        this.printBinFirstPage.assign(section.printBinFirstPage, 47);
        this.printBinPages.assign(section.printBinPages, 47);
        this.gutterWidth.assign(section.gutterWidth, 47);
        this.pageStartNum.assign(section.pageStartNum, 47);
        this.pageRestart.assign(section.pageRestart, 47);
        this.titlePage.assign(section.titlePage, 47);
        this.gutterRight.assign(section.gutterRight, 47);
        this.gutterParallel.assign(section.gutterParallel, 47);
        this.filename.assign(section.filename, 47);
        this.link2LayoutFilename.assign(section.link2LayoutFilename, 47);
        this.formProt.assign(section.formProt, 47);

        // Plain ints, copied directly.
        this.pageBreak = section.pageBreak;
        this.pageBreakOutput = section.pageBreakOutput;

        this.numPages = section.numPages;
        this.pageBorder.assign(section.pageBorder, 47);
        this.bidi.assign(section.bidi, 47);
        this.lnNumType.assign(section.lnNumType, 47);
        this.textDirection.assign(section.textDirection, 47);

        // The header array is replaced only on a deep copy. Otherwise this section keeps its
        // current headers, which are the empty ones from add() when called from the copy
        // constructor. The new array means the two sections never share slots.
        if (deepCopy) {
            headers = new PageHeader[NUM_HEADERS];
            for (int i = 0; i < headers.length; i++)
                headers[i] = new PageHeader();
            for (int i = 0; i < headers.length; i++)
                headers[i].assign(section.headers[i]);
        }

        this.columns.assign(section.columns, 47);

        this.footnotes.assign(section.footnotes, 47);
    }

    /**
     * Get filename (only used in Pages templates).
     *
     * @return filename.
     */
    public StringProperty getFilename() {
        return filename;
    }

    /**
     * Duplicate an element.
     *
     * @param numFields  not used here.
     * @param dupHeaders If 3, copy the headers; otherwise the copy gets new empty headers.
     * @return the new object.
     */
    @Override
    public ElementSection duplicate(int numFields, int dupHeaders) {
        ElementSection sect;
        // 0 gives fresh empty headers, 3 copies the headers, and any other value also gets empty
        // headers through the copy constructor.
        if (dupHeaders == 0) {
            sect = new ElementSection(this, false);
            sect.headers = new PageHeader[NUM_HEADERS];
            for (int i = 0; i < this.headers.length; i++)
                sect.headers[i] = new PageHeader();
        } else
            sect = new ElementSection(this, dupHeaders == 3);

        return sect;
    }

    /**
     * Get layout filename (only used in Pages templates).
     *
     * @return layout filename.
     */
    public StringProperty getLayoutFilename() {
        return link2LayoutFilename;
    }

    /**
     * Duplicate the current element. ALL properties must be copied.
     *
     * @return the new element.
     */
    @Override
    public Element dup(boolean deep) {
        // deep is ignored; headers are always copied.
        return new ElementSection(this, true);
    }

    /**
     * Get the type id of this element.
     *
     * @return type id of this element.
     */
    @Override
    public int getType() {
        return 20;
    }

    /**
     * Get the page break for this section. Will be BREAK_PAGE, BREAK_EVEN or BREAK_ODD.
     *
     * @return the page break for this section.
     */
    public int getPageBreak() {
        return pageBreak;
    }

    /**
     * Set the page break for this section.
     *
     * @param pbreak the recommended pagebreak to use.
     */
    public void setPageBreak(int pbreak) {
        pageBreak = pbreak;
    }

    /**
     * Get the number of page breaks necessary to start this page.
     *
     * @param pageNum Page number.
     * @param lastSect last section before this.
     * @return the number of page breaks necessary to start this page.
     */
    public int getNumPageBreaks(int pageNum, ElementSection lastSect) {
        // Returns 1 for BREAK_PAGE. For BREAK_EVEN, pageNum 4 gives 2 and pageNum 5 gives 1.
        // BREAK_ODD is the reverse: 5 gives 2 and 4 gives 1.
        if (pageBreak == BREAK_PAGE)
            return 1;

        if (pageBreak == BREAK_EVEN) {
            // break, plus one if on odd going to even
            return (pageNum & 1) == 0 ? 2 : 1;
        }

        if (pageBreak == BREAK_ODD) {
            // break, plus one if on even going to odd
            return (pageNum & 1) == 1 ? 2 : 1;
        }

        // BREAK_NONE, BREAK_COLUMN or any other value breaks only when the paper size differs from
        // the previous section. With no previous section it returns 0.
        if (lastSect == null)
            return 0;

        // if page size changed, then it's a new page break
        return lastSect.getPaperWidth().getValue() != getPaperWidth().getValue() || lastSect.getPaperHeight().getValue() != getPaperHeight().getValue() ? 1 : 0;
    }

    /**
     * Get the number of page breaks to output at the start of this section.
     *
     * @return the number of page breaks to output at the start of this section.
     */
    public int getNumPageBreaksOutput() {
        return pageBreakOutput;
    }

    /**
     * Set the number of page breaks to output at the start of this section.
     *
     * @param value Number of breaks from start of doc to output at start of this section.
     */
    public void setNumPageBreaksOutput(int value) {
        pageBreakOutput = value;
    }

    /**
     * Get the bottom margin for this section. Will be greater than or equal to zero.
     *
     * @return the bottom margin for this section (in twips).
     */
    public IntProperty getMarginBottom() {
        return marginBottom;
    }

    /**
     * Get the actual bottom margin for this section. Will be greater than or equal to zero. That is adjusted based
     * on the position of the footer .. i.e. the margin will not be less than the location of the bottom of the
     * footer plus the zero (which would make it abut the text) or the setting specified by getMarginBottom.
     *
     * @param pageNum Page number (used to find correct footer).
     * @return the margin bottom for this section (in twips).
     */
    public int getTrueBottomMargin(int pageNum) {
        // Only page 1 counts as the first page here, so with titlePage set page 1 uses
        // FOOTER_FIRST. Example: ftrY 720 and footer height 900 give max(1620, 1440) = 1620.
        PageHeader header = headers[getIndex(pageNum, false, pageNum == 1)];
        if (header.getHeight() == 0)
            return marginBottom.getValue();
        // A footer taller than the gap below it pushes the text margin up. The margin never drops
        // below marginBottom.
        return Math.max(ftrY.getValue() + header.getHeight(), marginBottom.getValue());
    }

    /**
     * Get the top margin for this section. Will be greater than or equal to zero.
     *
     * @return the top margin for this section (in twips).
     */
    public IntProperty getMarginTop() {
        return marginTop;
    }

    /**
     * Get the actual top margin for this section. Will be greater than or equal to zero. That is adjusted based
     * on the position of the header .. i.e. the margin will not be less than the location of the bottom of the
     * header plus the zero (which would make it abut the text) or the setting specified by getMarginTop.
     *
     * @param pageNum Page number (used to find correct header).
     * @return the margin top for this section (in twips).
     */
    public int getTrueTopMargin(int pageNum) {
        // Same rule as the bottom margin: hdrY 720 and header height 900 give max(1620, 1440) =
        // 1620 with the default top margin.
        PageHeader header = headers[getIndex(pageNum, true, pageNum == 1)];
        if (header.getHeight() == 0)
            return marginTop.getValue();
        return Math.max(hdrY.getValue() + header.getHeight(), marginTop.getValue());
    }

    /**
     * Get the left margin for this section. Will be greater than or equal to zero.
     *
     * @return the left margin for this section.
     */
    public IntProperty getMarginLeft() {
        return marginLeft;
    }

    /**
     * Get the right margin for this section. Will be greater than or equal to zero.
     *
     * @return the right margin for this section.
     */
    public IntProperty getMarginRight() {
        return marginRight;
    }

    /**
     * Get the actual text width on pages for this section.
     *
     * @return the actual text width on pages for this section.
     */
    public int getTextWidth() {
        // With defaults this is 12240 - 1800 - 1800 = 8640 twips (6").
        return paperWidth.getValue() - marginLeft.getValue() - marginRight.getValue();
    }

    /**
     * Get the actual text height on pages for this section. Assumes the top and bottom
     * headers and footers are empty.
     *
     * @return the actual text height on pages for this section.
     */
    public int getTextHeight() {
        // With defaults this is 15840 - 1440 - 1440 = 12960 twips (9"). Header and footer heights
        // are not considered here; see getTrueTopMargin and getTrueBottomMargin.
        return paperHeight.getValue() - marginTop.getValue() - marginBottom.getValue();
    }

    /**
     * Get the paper width for this section.
     *
     * @return the paper width for this section.
     */
    public IntProperty getPaperWidth() {
        return paperWidth;
    }

    /**
     * Get the paper height for this section.
     *
     * @return the paper height for this section.
     */
    public IntProperty getPaperHeight() {
        return paperHeight;
    }

    /**
     * Get the gutter width for this section.
     *
     * @return the gutter width for this section.
     */
    public IntProperty getGutterWidth() {
        return gutterWidth;
    }

    /**
     * Get the pageStartNum.
     *
     * @return the pageStartNum for this section.
     */
    public IntProperty getPageStartNum() {
        return pageStartNum;
    }

    /**
     * Get the pageRestart.
     *
     * @return the pageRestart for this section.
     */
    public BoolProperty getPageRestart() {
        return pageRestart;
    }

    /**
     * Get the vertical position of the header for this section. Will be greater than or equal to zero.
     *
     * @return the vertical position of the header for this section.
     */
    public IntProperty getMarginHeader() {
        return hdrY;
    }

    /**
     * Get the vertical position of the footer for this section. Will be greater than or equal to zero.
     *
     * @return the vertical position of the footer for this section.
     */
    public IntProperty getMarginFooter() {
        return ftrY;
    }

    /**
     * Get the printBinFirstPage.
     *
     * @return the printBinFirstPage for this section.
     */
    public IntProperty getPrintBinFirstPage() {
        return printBinFirstPage;
    }

    /**
     * Get the printBinPages.
     *
     * @return the printBinPages for this section.
     */
    public IntProperty getPrintBinPages() {
        return printBinPages;
    }

    /**
     * Get the titlePage.
     *
     * @return the titlePage for this section.
     */
    public BoolProperty getTitlePage() {
        return titlePage;
    }

    /**
     * Get the gutterRight.
     *
     * @return the gutterRight for this section.
     */
    public BoolProperty getGutterRight() {
        return gutterRight;
    }

    /**
     * Get the gutterParallel.
     *
     * @return the gutterParallel for this section.
     */
    public BoolProperty getGutterParallel() {
        return gutterParallel;
    }

    /**
     * Get the landscape status for the section, true if landscape.
     *
     * @return the landscape status for the section, true if landscape.
     */
    public BoolProperty getLandscape() {
        return landscape;
    }

    /**
     * Get the orientation attribute value. Can be  "portrait" or "landscape".
     *
     * @return the orientation attribute value.
     */
    public String getAttrOrient() {
        return landscape.getValue() ? "landscape" : "portrait";
    }

    /**
     * Get the bidi status for the section, true if bidi.
     *
     * @return the bidi status for the section, true if bidi.
     */
    public BoolProperty getBidi() {
        return bidi;
    }

    /**
     * Get the lnNumType.
     *
     * @return lnNumType.
     */
    public StringProperty getLnNumType() {
        return lnNumType;
    }

    /**
     * Get editting/text direction for the section.
     *
     * @return editting/text direction for the section.
     */
    public TextDirection getTextDirection() {
        return textDirection;
    }

    /**
     * Get formProt.
     *
     * @return formProt.
     */
    public BoolProperty getFormProt() {
        return formProt;
    }

    /**
     * Get the number of total pages in this section (defaults to 1).
     *
     * @return the number of total pages in this section (defaults to 1).
     */
    public int getNumPages() {
        return numPages;
    }

    /**
     * Set the number of total pages in this section (defaults to 1).
     *
     * @param numPages now num pages.
     */
    public void setNumPages(int numPages) {
        this.numPages = numPages;
    }

    /**
     * Set the header/footer for this section.
     *
     * @param index  Index of header/footer (i.e. HEADER_LEFT).
     * @param header Node to set record to.
     */
    public void setHeader(int index, PageHeader header) {
        headers[index] = header;
    }

    /**
     * Get the given record.
     *
     * @param index Index of header/footer (i.e. HEADER_LEFT).
     * @return Header at given index.
     */
    public PageHeader getHeader(int index) {
        return headers[index];
    }

    /**
     * Get all headers.
     *
     * @return could have null values..
     */
    public List getAllHeaders() {
        // Slot order is kept, index i in the list is header index i, and null slots are included.
        List headerList = new ArrayList();
        for (int i = 0; i < headers.length; i++)
            headerList.add(headers[i]);
        return headerList;
    }

    /**
     * Copy any headers from the last page not specified on the current page.
     *
     * @param lastSect last section.
     */
    public void copyHeaders(ElementSection lastSect) {
        // Headers this section defines are marked as first. Empty slots inherit the previous
        // section's header for the same index.
        for (int i = 0; i < NUM_HEADERS; i++) {
            PageHeader head = getHeader(i);
            if (head != null && head.exists())
                head.setFirst(true);
            else if (lastSect != null && lastSect.getHeader(i) != null && lastSect.getHeader(i).exists()) {
                // A new instance, so this section's slot is a different object from lastSect's
                // header.
                headers[i] = new PageHeader();
                headers[i].assign(lastSect.getHeader(i));
                // Marks the header as inherited rather than defined by this section.
                headers[i].setFirst(false);
            }
        }
    }

    /**
     * Get the index for the header/footer to use on the given page.
     *
     * @param pageNum       Page number (1, 2, etc).
     * @param top           If true get hdr, else ftr.
     * @param isFirstInSect True if this is the first page in this section.
     * @return result
     */
    public int getIndex(int pageNum, boolean top, boolean isFirstInSect) {
        // The title-page check runs first, so on the first page it wins over facing pages.
        if (isFirstInSect && getTitlePage().getValue())
            return top ? HEADER_FIRST : FOOTER_FIRST;

        if (pageRestart.getValue())
            pageNum += pageStartNum.getValue() + 1;

        // With facing pages, odd pages use the RIGHT slots and even pages the LEFT ones; pageNum 3
        // gives HEADER_RIGHT (2). Otherwise every page uses HEADER/FOOTER.
        if (docHdr.isFacingPages()) {
            if ((pageNum & 1) == 1)
                return top ? HEADER_RIGHT : FOOTER_RIGHT;
            else
                return top ? HEADER_LEFT : FOOTER_LEFT;
        } else
            return top ? HEADER : FOOTER;
    }

    /**
     * Is this an index to a header?.
     *
     * @return true if this is an index to a header.
     */
    public boolean isHeader(int index) {
        // Indexes 0-3 are headers and 4-7 are footers.
        return 0 <= index && index <= HEADER_LEFT;
    }

    /**
     * Get the columns property for this section.
     *
     * @return the columns property for this section.
     */
    public ColumnsProperty getColumns() {
        return columns;
    }

    /**
     * Remove all headers and footers from this section. Used to allow header/footer
     * merging and Header and Footer templates.
     */
    public void removeAllHeaders() {
        // Leaves every slot null until setHeader fills it, and drops the break so the section
        // starts no new page.
        headers = new PageHeader[NUM_HEADERS];
        pageBreak = BREAK_NONE;
        pageBreakOutput = BREAK_NONE;
    }

    /**
     * Get the footnotes property for this section.
     *
     * @return the footnotes property for this section.
     */
    public FootnoteProperty getFootnotes() {
        return footnotes;
    }

    /**
     * Adjust the section's values for import: clears the headers and page breaks and takes the columns
     * of the given section.
     *
     * @param copyFrom the section that was copied to produce this section
     */
    public void adjustForImport(ElementSection copyFrom) {
        // As removeAllHeaders: the slots are null until set, there are no breaks, and the columns
        // come from copyFrom.
        headers = new PageHeader[NUM_HEADERS];
        pageBreak = BREAK_NONE;
        pageBreakOutput = BREAK_NONE;
        Checks.check();
        columns.assign(copyFrom.columns, 47);
    }

    /**
     * Get the page border and background to user apply to this section. Only for diff trackers.
     *
     * @return the page border and background to user apply to this section.
     */
    @Override
    public BorderProperty getBorder() {
        return pageBorder;
    }

    /**
     * Get the background for this section.
     *
     * @return a new default background.
     */
    public Background getBackground() {
        // A new default object on each call, so changes to it are not kept by the section.
        return new Background();
    }

    /**
     * String representation.
     *
     * @return String representation.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("section{margins: left:" + marginLeft.getValue()
                + ",top:" + marginTop.getValue()
                + ",right:" + marginRight.getValue()
                + ",bottom:" + marginBottom.getValue()
                + ", hdrY:" + hdrY.getValue()
                + ",ftrY:" + ftrY.getValue()
                + ",paper:" + paperWidth.getValue() + "x" + paperHeight.getValue()
                + (titlePage.getValue() ? " \\titlepg" : " "));
        // BREAK_COLUMN and unknown values print nothing here.
        switch (pageBreak) {
            case BREAK_NONE:
                sb.append("BREAK_NONE ");
                break;
            case BREAK_PAGE:
                sb.append("BREAK_PAGE ");
                break;
            case BREAK_EVEN:
                sb.append("BREAK_EVEN ");
                break;
            case BREAK_ODD:
                sb.append("BREAK_ODD ");
                break;
            default:
                break;
        }
        sb.append("header[");
        for (int i = 0; i < headers.length; i++)
            sb.append(headers[i].exists()).append(',');
        return sb.toString() + "]}";
    }

}
