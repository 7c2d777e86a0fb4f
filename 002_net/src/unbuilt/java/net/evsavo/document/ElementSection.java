package net.evsavo.document;

import java.io.Serializable;

/**
 * A section of the document: paper size, margins, page borders, headers and footers, and columns.
 */
public class ElementSection extends Element implements BorderedTableStyle {

    private static final long serialVersionUID = 1L;

    /**
     * Margins for the section.
     */
    private IntProperty marginLeft, marginTop, marginRight, marginBottom;

    /**
     * Distance of the header from the top and of the footer from the bottom of the page, in twentieths.
     */
    private IntProperty hdrY, ftrY;

    /**
     * Printer bins for first page and all other pages.
     */
    private IntProperty printBinFirstPage, printBinPages;

    /**
     * "true" means landscape printing.
     */
    private BoolProperty landscape;

    /**
     * The width and height of the paper we print on (standard is 8.5" x 11").
     */
    private IntProperty paperWidth, paperHeight;

    /**
     * Gutter width, and the page number used to pick even/odd headers when pageRestart is set.
     */
    private IntProperty  gutterWidth, pageStartNum;
    private BoolProperty pageRestart;
    private BoolProperty titlePage;
    private BoolProperty gutterRight;
    private BoolProperty gutterParallel;

    /* file this section came from */
    private StringProperty filename;
    private StringProperty link2LayoutFilename;

    /* page border */
    protected Border pageBrdrLeft, pageBrdrTop, pageBrdrRight, pageBrdrBottom;

    /**
     * Number of pages in this section.
     */
    private int numPages;

    /**
     * Possible types of headers and footers (headers and footers can differ on even and odd pages and the first page).
     * All of these may be null.
     */
    private HeaderFooter[] headers;

    /**
     * we use this for output - do we need a page break before this section.
     */
    private int pageBreak;
    private int pageBreakOutput;

    /**
     * The document settings this section belongs to.
     */
    private DocumentSettings docHdr;

    private ColumnProps[] columns;

    public ElementSection(DocumentSettings docHdr) {
        // Every measurement below is in twentieths of a point, so 1440 is one inch: 1800 is 1
        // 1/4", 720 is 1/2", and 12240 x 15840 is 8.5" x 11".
        this.docHdr = docHdr;

        /* default to 1" margins, except 1 1/4" left and right, headers and footers at 1/2", no gutter */
        marginLeft = new IntProperty(1800); marginTop = new IntProperty(1440); marginRight = new IntProperty(1800); marginBottom = new IntProperty(1440);
        hdrY = new IntProperty(720); ftrY = new IntProperty(720);

        /* standard 8.5" x 11" (this is in twentieths) */
        landscape = new BoolProperty();
        paperWidth = new IntProperty(12240); paperHeight = new IntProperty(15840);
        printBinFirstPage = new IntProperty(1); printBinPages = new IntProperty(1);

        gutterWidth = new IntProperty(0); pageStartNum = new IntProperty(1);  pageRestart = new BoolProperty();
        titlePage = new BoolProperty();
        gutterRight = new BoolProperty();
        gutterParallel = new BoolProperty();

        filename = new StringProperty();
        link2LayoutFilename = new StringProperty();

        pageBrdrLeft = new Border(); pageBrdrTop = new Border(); pageBrdrRight = new Border(); pageBrdrBottom = new Border();

        // A new section starts on a new page by default. Only removeAllHeaders and adjustForImport
        // switch this to BREAK_NONE.
        pageBreak = BREAK_PAGE;
        pageBreakOutput = BREAK_PAGE;

        numPages = 1;

        // Every slot is filled with an empty HeaderFooter, so getTrueTopMargin,
        // getTrueBottomMargin and copyHeaders can call methods on any slot without a null check.
        headers = new HeaderFooter[NUM_HEADERS];
        for (int ii = 0; ii < headers.length; ii++)
            headers[ii] = new HeaderFooter();
        // An empty array stands for a single column. getNumColumns reports 1 for it while
        // isColumns reports false.
        columns = new ColumnProps[0];
    }

    public ElementSection(ElementSection elm, boolean deep) {
        this(elm.docHdr);
        assign(elm, deep);
    }

    /**
     * Each property and border is replaced by a new object built from the source, so this section
     * holds none of the source's property instances.
     */
    public void assign(ElementSection elm, boolean deep) {
        marginLeft = new IntProperty(elm.marginLeft); marginTop = new IntProperty(elm.marginTop);
        marginRight = new IntProperty(elm.marginRight); marginBottom = new IntProperty(elm.marginBottom);

        hdrY = new IntProperty(elm.hdrY); ftrY = new IntProperty(elm.ftrY);

        landscape = new BoolProperty(elm.landscape);
        paperWidth = new IntProperty(elm.paperWidth); paperHeight = new IntProperty(elm.paperHeight);
        printBinFirstPage = new IntProperty(elm.printBinFirstPage);
        printBinPages = new IntProperty(elm.printBinPages);

        gutterWidth = new IntProperty(elm.gutterWidth); pageStartNum = new IntProperty(elm.pageStartNum); pageRestart = new BoolProperty(elm.pageRestart);
        titlePage = new BoolProperty(elm.titlePage);
        gutterRight = new BoolProperty(elm.gutterRight);
        gutterParallel = new BoolProperty(elm.gutterParallel);

        filename = new StringProperty(elm.filename);
        link2LayoutFilename = new StringProperty(elm.link2LayoutFilename);

        this.pageBreak = elm.pageBreak;
        this.pageBreakOutput = elm.pageBreakOutput;
        this.numPages = elm.numPages;

        /* page border */
        pageBrdrLeft = new Border(elm.pageBrdrLeft); pageBrdrTop = new Border(elm.pageBrdrTop);
        pageBrdrRight = new Border(elm.pageBrdrRight); pageBrdrBottom = new Border(elm.pageBrdrBottom);

        // When deep is false the headers array is left as it is. Through the copy constructor that
        // means the empty headers made by this(...).
        if (deep)
        {
            headers = new HeaderFooter[NUM_HEADERS];
            for (int ii = 0; ii < headers.length; ii++)
                headers[ii] = new HeaderFooter();
            for (int ii = 0; ii < headers.length; ii++)
                headers[ii].assign(elm.headers[ii]);
        }

        // The array is new but its ColumnProps entries are shared. ColumnProps has no setters, and
        // adding or removing a column on one section leaves the other's array unchanged.
        columns = new ColumnProps[elm.columns.length];
        System.arraycopy(elm.columns, 0, columns, 0, elm.columns.length);
    }


    public StringProperty getFilename() { return filename; }
    public StringProperty getLayoutFilename() { return link2LayoutFilename; }

    /**
     * Return a copy of this element.
     * @param deep ignored; the headers are always duplicated.
     * @return a copy of this element.
     */
    public Element dup(boolean deep)
    {
        // The copy is always deep, whatever the argument says, so the copy never shares
        // HeaderFooter objects with this section.
        return new ElementSection(this, true);
    }

    /**
     * the type of this element (i.e. ELEMENT_TABLE for table elements, etc.)
     * @return the type of this element.
     */
    public int getType() { return 20; }

    // do we need a page break before this section.
    public static final int BREAK_NONE = 0;
    public static final int BREAK_PAGE = 1;
    public static final int BREAK_EVEN = 2;
    public static final int BREAK_ODD = 3;
    public static final int BREAK_COLUMN = 4;

    public int getPageBreak() { return pageBreak; }
    public void setPageBreak(int pageBreak) { this.pageBreak = pageBreak; }
    /**
     * Return number of page breaks for this section. Without a page break, a change of page size still needs one.
     * @param currentPageNum what page number we are on now (determines even/odd)
     * @param lastSect the previous section (will be null for the first section)
     * @return number of page breaks needed before this section
     */
    public int getNumPageBreaks(int currentPageNum, ElementSection lastSect) {
        // Example: BREAK_EVEN on page 4 gives 2 breaks, and on page 3 gives 1. BREAK_ODD is the
        // reverse.
        if (pageBreak == BREAK_PAGE)
            return 1;
        if (pageBreak == BREAK_EVEN)
            return (currentPageNum & 1) == 0 ? 2 : 1;
        if (pageBreak == BREAK_ODD)
            return (currentPageNum & 1) == 1 ? 2 : 1;

        /* if needed, add section break for a change of page size */
        if (lastSect == null)
            return 0;
        // BREAK_NONE and BREAK_COLUMN reach this point. They need one break only when the paper
        // width or height differs from the previous section.
        return lastSect.getPaperWidth().getValue() == getPaperWidth().getValue() &&
                lastSect.getPaperHeight().getValue() == getPaperHeight().getValue() ? 0 : 1;
    }

    public int getNumPageBreaksOutput() { return pageBreakOutput; }
    public void setNumPageBreaksOutput(int pageBreakOutput) { this.pageBreakOutput = pageBreakOutput; }

    public IntProperty getMarginBottom() { return marginBottom; }
    public int getTrueBottomMargin(int pageNum) {
        // Page 1 counts as the section's first page, so a title-page footer is chosen for it when
        // titlePage is set.
        HeaderFooter hdr = headers[getIndex(pageNum, false, pageNum == 1)];
        if (hdr.getHeight() == 0)
            return marginBottom.getValue();
        // The footer pushes the bottom margin out only when it reaches past it. Example: ftrY 720
        // plus a footer height of 900 gives 1620, which beats a 1440 margin.
        return Math.max(ftrY.getValue() + hdr.getHeight(), marginBottom.getValue());
    }

    public IntProperty getMarginTop() { return marginTop; }
    /**
     * Same rule as getTrueBottomMargin, using hdrY and the header height chosen for this page.
     */
    public int getTrueTopMargin(int pageNum) {
        HeaderFooter hdr = headers[getIndex(pageNum, true, pageNum == 1)];
        if (hdr.getHeight() == 0)
            return marginTop.getValue();
        return Math.max(hdrY.getValue() + hdr.getHeight(), marginTop.getValue());
    }

    public IntProperty getMarginLeft() { return marginLeft; }
    public IntProperty getMarginRight() { return marginRight; }

    /**
     * With the defaults this is 12240 - 1800 - 1800 = 8640, or six inches. getTextHeight gives
     * 15840 - 1440 - 1440 = 12960.
     */
    public int getTextWidth() {
        return paperWidth.getValue() - marginLeft.getValue() - marginRight.getValue();
    }

    public int getTextHeight() {
        return paperHeight.getValue() - marginTop.getValue() - marginBottom.getValue();
    }

    public IntProperty getPaperWidth() { return paperWidth; }
    public IntProperty getPaperHeight() { return paperHeight; }
    public IntProperty getGutterWidth() { return gutterWidth; }
    public IntProperty getPageStartNum() { return pageStartNum; }
    public BoolProperty getPageRestart() { return pageRestart; }

    public IntProperty getMarginHeader() { return hdrY; }
    public IntProperty getMarginFooter() { return ftrY; }

    public IntProperty getPrintBinFirstPage() { return printBinFirstPage; }
    public IntProperty getPrintBinPages() { return printBinPages; }

    public BoolProperty getTitlePage() { return titlePage; }

    public BoolProperty getGutterRight() { return gutterRight; }
    public BoolProperty getGutterParallel() { return gutterParallel; }

    public BoolProperty getLandscape() { return landscape; }
    public String getAttrOrient() { return landscape.getValue() ? "landscape" : "portrait"; }

    public int getNumPages() {return numPages;}
    public void setNumPages(int numPages) {this.numPages = numPages;}


    /**
     * Headers occupy indexes 0 to 3 and footers occupy 4 to 7. isHeader depends on that order.
     * RIGHT/ODD and LEFT/EVEN are the same slots. NUM_HEADERS sizes the array.
     */
    public static final int HEADER = 0, HEADER_FIRST = 1, HEADER_RIGHT = 2, HEADER_ODD = 2, HEADER_LEFT = 3, HEADER_EVEN = 3,
        FOOTER = 4, FOOTER_FIRST = 5, FOOTER_RIGHT = 6, FOOTER_ODD = 6, FOOTER_LEFT = 7, FOOTER_EVEN = 7, NUM_HEADERS = 8;

    public void setHeader(int ii, HeaderFooter hf) { headers[ii] = hf; }
    public HeaderFooter getHeader(int ii) { return headers[ii]; }

    /**
     * Headers this section already uses are marked again; the others are copied from the parent
     * section where the parent uses them.
     * @param parent the element we are pulling data from.
     */
    public void copyHeaders(ElementSection parent) {
        for (int ii = 0; ii < NUM_HEADERS; ii++) {
            HeaderFooter hf = getHeader(ii);
            // A used header stays in place. An unused one is replaced by a new HeaderFooter that
            // takes its contents from the parent. parent may be null, in which case nothing is
            // copied.
            if (hf != null && hf.isUsed())
                hf.setUsed(true);
            else if (parent != null && parent.getHeader(ii) != null && parent.getHeader(ii).isUsed()) {
                headers[ii] = new HeaderFooter();
                headers[ii].assign(parent.getHeader(ii));
            }
        }
    }

    /**
     * Returns the index of the header list (getHeader) that should be used for the given page number given the current
     * set of page settings. This is one of HEADER, HEADER_FIRST, HEADER_RIGHT, HEADER_LEFT, FOOTER, FOOTER_FIRST,
     * FOOTER_RIGHT, FOOTER_LEFT.
     *
     * @param pageNum the page number (one based).
     * @param header true for headers, false for footers.
     * @param first true if this is the first page in the section.
     * @return the index of the header.
     */
    public int getIndex(int pageNum, boolean header, boolean first) {
        // The title-page slot wins over even/odd only on the first page.
        if (first && getTitlePage().getValue())
            return (header ? HEADER_FIRST : FOOTER_FIRST);

        // Example: pageNum 1 with pageStartNum 1 becomes 3, which is odd, so facing pages pick the
        // right-hand slot.
        if (pageRestart.getValue())
            pageNum += pageStartNum.getValue() + 1;

        // Odd pages use the RIGHT slots and even pages use the LEFT slots. Without facing pages,
        // every page after the title page uses HEADER or FOOTER.
        if (docHdr.isFacingPages())
            return ((pageNum & 1) == 1 ? (header ? HEADER_RIGHT : FOOTER_RIGHT) : (header ? HEADER_LEFT : FOOTER_LEFT));
        return (header ? HEADER : FOOTER);
    }

    public boolean isHeader(int ii) {
        return (HEADER <= ii && ii <= HEADER_LEFT);
    }

    public void removeAllHeaders() {
        // This leaves every slot null. setHeader must fill the slots before the margin methods or
        // copyHeaders read them.
        headers = new HeaderFooter[NUM_HEADERS];
        pageBreak = BREAK_NONE;
        pageBreakOutput = BREAK_NONE;
    }

    /* columns of the section */
    public int getNumColumns()  { return columns.length == 0 ? 1 : columns.length; }
    public boolean isColumns() { return columns.length > 0; }
    /**
     * Returns true if all columns are the same width. If there is only one column, also returns true.
     * @return true if all columns are the same width.
     */
    public boolean isColumnsEqual() {
        // Only widths are compared. Columns with different spacing still count as equal.
        if (columns == null || columns.length <= 1)
            return true;
        for (int ii = 0; ii < columns.length; ii++)
            if (columns[0].width != columns[ii].width)
                return false;
        return true;
    }
    /**
     * Instances are immutable, so several sections may hold the same entry.
     */
    public static class ColumnProps implements Serializable {
        private int width, space;
        public ColumnProps(int width, int space) { this.width = width; this.space = space; }
        public int getWidth() { return width; }
        public int getSpace() { return space; }
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (! (obj instanceof ColumnProps))
                return false;
            final ColumnProps other = (ColumnProps) obj;

            if (space != other.space)
                return false;
            return width == other.width;
        }
        /**
         * Equal width and space give equal hashes, which matches equals.
         */
        public int hashCode()  { return 29 * width + space; }
    }
    public ColumnProps[] getColumns() { return columns; }

    public void addColumn(int width, int space) {
        ColumnProps[] columns2 = new ColumnProps[columns.length + 1];
        System.arraycopy(columns, 0, columns2, 0, columns.length);
        columns2[columns2.length - 1] = new ColumnProps(width, space);
        columns = columns2;
    }
    /**
     * index must be a valid column index. A value outside the range runs the copy past the end of
     * columns2, and an empty array cannot shrink.
     */
    public void removeColumn(int index) {
        ColumnProps[] columns2 = new ColumnProps[columns.length - 1];
        for (int ii = 0, jj = 0; ii < columns.length; ii++)
            if (ii != index)
                columns2[jj++] = columns[ii];
        columns = columns2;
    }
    public void removeAllColumns() {
        columns = new ColumnProps[0];
    }
    /**
     * col may be at most the column count. Example: left margin 1800 with first column 4000 wide
     * and spacing 360 gives column 1 a left edge of 6160.
     */
    public int getColumnLeft(int col) {
        int val = marginLeft.getValue();
        for (int ii = 0; ii < col; ii++)
            val += columns[ii].getWidth() + columns[ii].getSpace();
        return val;
    }

    /**
     * Prepares this section for an import: drops all headers and page breaks and takes the columns of the
     * given section.
     * @param parent the section to take the columns from.
     */
    public void adjustForImport(ElementSection parent) {
        // As in removeAllHeaders, every header slot is left null. parent must not be null.
        headers = new HeaderFooter[NUM_HEADERS];
        pageBreak = BREAK_NONE;
        pageBreakOutput = BREAK_NONE;

        columns = new ColumnProps[parent.columns.length];
        System.arraycopy(parent.columns, 0, columns, 0, parent.columns.length);
    }

    /**
     * Get the left border as a border element.
     * @return the border element.
     */
    public Border getLeftBorder() {
        return pageBrdrLeft;
    }
    /**
     * Get the top border as a border element.
     * @return the border element.
     */
    public Border getTopBorder() {
        return pageBrdrTop;
    }
    /**
     * Get the right border as a border element.
     * @return the border element.
     */
    public Border getRightBorder() {
        return pageBrdrRight;
    }
    /**
     * Get the bottom border as a border element.
     * @return the border element.
     */
    public Border getBottomBorder() {
        return pageBrdrBottom;
    }
    /**
     * Not supported for sections.
     * @throws UnsupportedOperationException always.
     */
    public Border getHorzBorder() {
        // A page border has only four sides, so horizontal, vertical and between borders throw.
        throw new UnsupportedOperationException("not supported");
    }
    /**
     * Not supported for sections.
     * @throws UnsupportedOperationException always.
     */
    public Border getVertBorder() {
        throw new UnsupportedOperationException("not supported");
    }
    /**
     * Not supported for sections.
     * @throws UnsupportedOperationException always.
     */
    public Border getBetweenBorder() {
        throw new UnsupportedOperationException("not supported");
    }

    /**
     * Get the background to use for text in the document.
     * @return a new, empty background element.
     */
    public Background getBackground() {
        // Each call returns a new object, so changes made to it are not kept by the section.
        return new Background();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("section{margins: left:" + marginLeft + ",top:" + marginTop + ",right:" + marginRight + ",bottom:" + marginBottom +
            ", hdrY:" + hdrY + ",ftrY:" + ftrY + ",paper:" + paperWidth + "x" + paperHeight + (titlePage.getValue() ? " \\titlepg" : " "));

        // BREAK_COLUMN has no case here and adds no text.
        switch (pageBreak) {
            case BREAK_NONE: sb.append("BREAK_NONE "); break;
            case BREAK_PAGE: sb.append("BREAK_PAGE "); break;
            case BREAK_EVEN: sb.append("BREAK_EVEN "); break;
            case BREAK_ODD: sb.append("BREAK_ODD "); break;
        }

        for (int ii =0; ii < headers.length; ii++)
            sb.append("\r\n         header[").append(ii).append("]:").append(headers[ii]);

        return sb.toString() + "}";
    }
}
