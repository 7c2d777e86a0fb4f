package net.evsavo.document;

import java.io.Serializable;

/** A document section: page size, margins, headers/footers and columns.
 * */
public class ElementSection extends Element {
   private static final long serialVersionUID = 1L;

   public ElementSection(DocumentSettings docHdr) {
      this.docHdr = docHdr;
      // Defaults are in twips, 1440 to the inch: 12240 x 15840 is an 8.5 x 11 inch page, side
      // margins 1800 are 1.25 inches and top/bottom 1440 are 1 inch.
      marginLeft = new IntProperty(1800);
      marginTop = new IntProperty(1440);
      marginRight = new IntProperty(1800);
      marginBottom = new IntProperty(1440);
      hdrY = new IntProperty(720);
      ftrY = new IntProperty(720);
      landscape = new BoolProperty();
      paperWidth = new IntProperty(12240);
      paperHeight = new IntProperty(15840);
      printBinFirstPage = new IntProperty(1);
      printBinPages = new IntProperty(1);
      gutterWidth = new IntProperty(0);
      pageStartNum = new IntProperty(1);
      pageRestart = new BoolProperty();
      titlePage = new BoolProperty();
      gutterRight = new BoolProperty();
      gutterParallel = new BoolProperty();

      filename = new StringProperty();
      link2LayoutFilename = new StringProperty();

      pageBrdrLeft = new Border();
      pageBrdrTop = new Border();
      pageBrdrRight = new Border();
      pageBrdrBottom = new Border();

      pageBreak = BREAK_PAGE;
      pageBreakOutput = true;
      numPages = 1;

      // Every slot starts with an empty HeaderInfo, so the header lookups by index find an object
      // until removeAllHeaders or adjustForImport clears the array.
      headers = new HeaderInfo[NUM_HEADERS];
      for (int i = 0; i < headers.length; i++)
         headers[i] = new HeaderInfo();
      // An empty array means one column with no column definitions; getNumColumns reports 1 for
      // it.
      columns = new ColumnProps[0];
   }


   public ElementSection(final ElementSection fromElement, boolean withHeaders) {
      this(fromElement.docHdr);
      assign(fromElement, withHeaders);
   }


   /**
    * Replaces every property with a new copy so the two sections do not share property objects.
    * docHdr is kept, not taken from fromElement. With withHeaders false the current headers are
    * left as they are.
    */
   public void assign(final ElementSection fromElement, boolean withHeaders) {
      marginLeft = new IntProperty(fromElement.marginLeft);
      marginTop = new IntProperty(fromElement.marginTop);
      marginRight = new IntProperty(fromElement.marginRight);
      marginBottom = new IntProperty(fromElement.marginBottom);
      hdrY = new IntProperty(fromElement.hdrY);
      ftrY = new IntProperty(fromElement.ftrY);
      landscape = new BoolProperty(fromElement.landscape);
      paperWidth = new IntProperty(fromElement.paperWidth);
      paperHeight = new IntProperty(fromElement.paperHeight);
      printBinFirstPage = new IntProperty(fromElement.printBinFirstPage);
      printBinPages = new IntProperty(fromElement.printBinPages);
      gutterWidth = new IntProperty(fromElement.gutterWidth);
      pageStartNum = new IntProperty(fromElement.pageStartNum);
      pageRestart = new BoolProperty(fromElement.pageRestart);
      titlePage = new BoolProperty(fromElement.titlePage);
      gutterRight = new BoolProperty(fromElement.gutterRight);
      gutterParallel = new BoolProperty(fromElement.gutterParallel);


      filename = new StringProperty(fromElement.filename);
      link2LayoutFilename = new StringProperty(fromElement.link2LayoutFilename);

      pageBreak = fromElement.pageBreak;
      pageBreakOutput = fromElement.pageBreakOutput;
      numPageBreaksOutput = fromElement.numPageBreaksOutput;
      numPages = fromElement.numPages;

      pageBrdrLeft = new Border(fromElement.pageBrdrLeft);
      pageBrdrTop = new Border(fromElement.pageBrdrTop);
      pageBrdrRight = new Border(fromElement.pageBrdrRight);
      pageBrdrBottom = new Border(fromElement.pageBrdrBottom);

      if (withHeaders) {
         headers = new HeaderInfo[NUM_HEADERS];
         for (int i = 0; i < headers.length; i++)
            headers[i] = new HeaderInfo();
         // Fresh slots are filled by copyFrom, so the header objects are not shared with
         // fromElement.
         for (int i = 0; i < headers.length; i++)
            headers[i].copyFrom(fromElement.headers[i]);
      }

      // Only the array is new; the ColumnProps objects in it are shared with fromElement.
      columns = new ElementSection.ColumnProps[fromElement.columns.length];
      System.arraycopy(fromElement.columns, 0, columns, 0, fromElement.columns.length);
   }


   /** The file name of this section. */
   public StringProperty getFilename() {
      return filename;
   }


   /** The name of the linked layout file. */
   public StringProperty getLayoutFilename() {
      return link2LayoutFilename;
   }


   public Element copy(boolean full) {
      // The full flag is ignored; a copy always includes the headers.
      return new ElementSection(this, true);
   }


   public int getTypeCode() {
      return 20;
   }


   public int getPageBreak() {
      return pageBreak;
   }


   public void setPageBreak(int pageBreak) {
      this.pageBreak = pageBreak;
   }


   /** Returns if this is a page break to the next page.
    * @param pageBeingLeft The page # you are on.
    * @return If this section forces a page break. */
   public boolean isPageBreak(int pageBeingLeft, ElementSection nextSection) {
      // if it's a page/even/odd break then it's a page break
      if ((pageBreak == ElementSection.BREAK_PAGE) || (pageBreak == ElementSection.BREAK_EVEN)
              || (pageBreak == ElementSection.BREAK_ODD))
         return true;
      // A page, even or odd break already returned true, so only BREAK_NONE and BREAK_COLUMN get
      // here. With no next section there is nothing to compare sizes against.
      if (nextSection == null)
         return false;
      // if sizes differ this has to be a page break
      if (nextSection.getPaperWidth().getValue() == getPaperWidth().getValue() && nextSection.getPaperHeight().getValue() == getPaperHeight().getValue())
         return false;
      // Paper width or height differs from the next section, so a new page is needed even without
      // a page break setting.
      return true;
   }


   /** Returns if a page break was output after this section.
    * */
   public boolean isPageBreakOutput() {
      return pageBreakOutput;
   }


   /** Sets if a page break was output after this section.
    * @param pageBreakOutput The new value for the property.
    * */
   public void setPageBreakOutput(boolean pageBreakOutput) {
      this.pageBreakOutput = pageBreakOutput;
   }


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


   /** Returns the number of page breaks output before this section. */
   public int getNumPageBreaksOutput() {
      return numPageBreaksOutput;
   }


   /** Sets the number of page breaks output before this section. */
   public void setNumPageBreaksOutput(int numPageBreaksOutput) {
      this.numPageBreaksOutput = numPageBreaksOutput;
   }


   public IntProperty getMarginBottom() {
      return marginBottom;
   }


   /** Returns true bottom margin, which is the larger of the footer position plus footer height, if any, and the set margin.
    * @param pageNum page being sized.
    * @return true bottom margin. */
   public int getTrueBottomMargin(int pageNum, boolean last) {
      // The last flag is passed in the first position of getIndex. Example: ftrY 720 plus footer
      // height 900 gives 1620, which beats a 1440 margin.
      int index = getIndex(pageNum, false, last);
      HeaderInfo header = headers[index];
      if (header.getHeight() == 0)
         return marginBottom.getValue();
      return Math.max(ftrY.getValue() + header.getHeight(), marginBottom.getValue());
   }


   public IntProperty getMarginTop() {
      return marginTop;
   }


   /** Returns true top margin, which is the larger of the header position plus header height, if any, and the set margin.
    * @param pageNum page being sized.
    * @return true top margin. */
   public int getTrueTopMargin(int pageNum, boolean first) {
      // With hdrY 720 and header height 500 the result is 1220, so a 1440 top margin wins.
      int index = getIndex(pageNum, true, first);
      HeaderInfo header = headers[index];
      if (header.getHeight() == 0)
         return marginTop.getValue();
      return Math.max(hdrY.getValue() + header.getHeight(), marginTop.getValue());
   }


   public IntProperty getMarginLeft() {
      return marginLeft;
   }


   public IntProperty getMarginRight() {
      return marginRight;
   }


   public int getTextWidth() {
      // Gutter is not subtracted. With the defaults this is 12240 - 1800 - 1800 = 8640, and it
      // goes negative if the margins exceed the paper.
      return paperWidth.getValue() - marginLeft.getValue() - marginRight.getValue();
   }


   public int getTextHeight() {
      return paperHeight.getValue() - marginTop.getValue() - marginBottom.getValue();
   }


   public IntProperty getPaperWidth() {
      return paperWidth;
   }


   public IntProperty getPaperHeight() {
      return paperHeight;
   }


   public IntProperty getGutterWidth() {
      return gutterWidth;
   }


   public IntProperty getPageStartNum() {
      return pageStartNum;
   }


   public BoolProperty getPageRestart() {
      return pageRestart;
   }


   /** Distance of the header from the top of the page. */
   public IntProperty getMarginHeader() {
      return hdrY;
   }


   /** Distance of the footer from the bottom of the page. */
   public IntProperty getMarginFooter() {
      return ftrY;
   }


   /** Printer bin for the first page. */
   public IntProperty getPrintBinFirstPage() {
      return printBinFirstPage;
   }


   /** Printer bin for the other pages. */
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


   public BoolProperty getLandscape() {
      return landscape;
   }


   public String getAttrOrient() {
      return landscape.getValue() ? "landscape" : "portrait";
   }

   public int getNumPages() {
      return numPages;
   }

   public void setNumPages(int numPages) {
      this.numPages = numPages;
   }

   /** Replace the header for a slot in this section (even though headers are ordered, as long as you use the provided
    * constants you don't need to know the order). */
   public void setHeader(int headerNum, HeaderInfo header) {
      headers[headerNum] = header;
   }


   /** Retrieve the header for a slot in this section (even though headers are ordered, as long as you use the provided
    * constants you don't need to know the order). */
   public HeaderInfo getHeader(int hdrNum) {
      return headers[hdrNum];
   }


   /** Copy the headers in this section from the given section as defaults (headers are only copied if the headers in
    * the current section are not active). */
   public void copyHeaders(ElementSection copyFrom) {
      // Headers with content are marked as first in both branches; only the empty ones are
      // replaced.
      if (copyFrom == null) {
         // no section to copy from: only mark the headers that have content
         for (int i = 0; i < headers.length; i++) {
            HeaderInfo header = getHeader(i);
            if (header != null && header.hasElements())
               header.setFirst(true);
         }
         return;
      }
      // Relies on the headers array having NUM_HEADERS slots.
      for (int i = 0; i < NUM_HEADERS; i++) {
         HeaderInfo header = getHeader(i);
         if (header != null && header.hasElements())
            header.setFirst(true);
         else if (copyFrom.getHeader(i) != null) {
            // Each empty slot gets its own copy, so editing it does not change the previous
            // section's header.
            headers[i] = new HeaderInfo();
            headers[i].copyFrom(copyFrom.getHeader(i));
         }
      }
   }


   /** Returns index for header/footer for the given page number.
    * @param pageNum page number in the entire document starting with '1'.
    * @param header If you want the index for the header or footer.
    * @param first If this is for the very first page in the section.
    * @return index into header/footer array. */
   public int getIndex(int pageNum, boolean header, boolean first) {
      // The first-page slot is used only when the section has a title page; otherwise the first
      // page follows the odd/even or plain rule.
      if (first && getTitlePage().getValue())
         return (header ? HEADER_FIRST : FOOTER_FIRST);
      // pageNum is the page within the whole document, so the parity here is the document page's,
      // not the section's.
      if (docHdr.isFacingPages()) {
         // odd and even pages use separate headers and footers
         if ((pageNum & 1) == 1)
            return (header ? HEADER_ODD : FOOTER_ODD);
         return (header ? HEADER_EVEN : FOOTER_EVEN);
      }
      return (header ? HEADER : FOOTER);
   }


   /** Returns true if it is a header, false if it is a footer.
    * @param headerIndex index for header/footer in header array.
    * @return if it is a header.  */
   public boolean isHeader(int headerIndex) {
      // Slots 0 to 3 are headers and 4 to 7 footers; any index outside 0 to 3, including
      // negatives, counts as a footer.
      return ((0 <= headerIndex) && (headerIndex <= HEADER_LEFT));
   }


   public void removeAllHeaders() {
      // Leaves every slot null, so getHeader returns null afterwards. Also clears the page break,
      // matching adjustForImport.
      headers = new HeaderInfo[NUM_HEADERS];
      pageBreak = BREAK_NONE;
      pageBreakOutput = false;
   }


   public int getNumColumns() {
      if (columns.length == 0)
         return 1;
      return columns.length;
   }


   /** Returns if this section has column definitions.
    * */
   public boolean isColumns() {
      return (columns.length > 0);
   }


   /** Returns if all the columns have the same width.
    * @return  if all the columns have the same width.*/
   public boolean isColumnsEqual() {
      // Zero or one column, or a null array, counts as equal.
      if ((columns != null) && (columns.length > 1)) {
         for (int i = 0; i < columns.length; i++)
            if (columns[0].width != columns[i].width)
               return false;
      }
      return true;
   }


   public ElementSection.ColumnProps[] getColumns() {
      return columns;
   }


   public void addColumn(int width, int space) {
      // The array grows by exactly one on every call, so it never has spare slots and its length
      // is the column count.
      ElementSection.ColumnProps[] newCols = new ElementSection.ColumnProps[columns.length + 1];
      System.arraycopy(columns, 0, newCols, 0, columns.length);
      newCols[newCols.length - 1] = new ElementSection.ColumnProps(width, space);
      columns = newCols;
   }


   /**
    * col must be from 0 to columns.length - 1; on an empty array the new array size is -1 and the
    * allocation throws.
    */
   public void removeColumn(int col) {
      ElementSection.ColumnProps[] newCols = new ElementSection.ColumnProps[columns.length - 1];
      int n = 0;
      for (int i = 0; i < columns.length; i++)
         if (i != col)
            newCols[n++] = columns[i];
      columns = newCols;
   }


   public void removeAllColumns() {
      columns = new ElementSection.ColumnProps[0];
   }


   /** Returns the location of the column starting at 0. */
   public int getColumnLeft(int column) {
      // Example: left margin 1800, column 0 width 4000 and space 720 place column 1 at 6520.
      // column may not exceed columns.length.
      int xpos = marginLeft.getValue();
      for (int i = 0; i < column; i++)
         xpos += columns[i].getWidth() + columns[i].getSpace();
      return xpos;
   }


   /** Removes headers and copies the columns of the given section -- for imported sections. */
   public void adjustForImport(ElementSection from) {
      // Like removeAllHeaders, but also takes the columns of the section being imported into; the
      // ColumnProps objects are shared.
      headers = new HeaderInfo[NUM_HEADERS];
      pageBreak = BREAK_NONE;
      pageBreakOutput = false;
      columns = new ElementSection.ColumnProps[from.columns.length];
      System.arraycopy(from.columns, 0, columns, 0, from.columns.length);
   }


   /** Left page border. */
   public Border getPageBrdrLeft() {
      return pageBrdrLeft;
   }


   /** Top page border. */
   public Border getPageBrdrTop() {
      return pageBrdrTop;
   }


   /** Right page border. */
   public Border getPageBrdrRight() {
      return pageBrdrRight;
   }


   /** Bottom page border. */
   public Border getPageBrdrBottom() {
      return pageBrdrBottom;
   }


   public String toString() {
      StringBuffer ret = new StringBuffer("section{");
      ret.append("margins: left:");
      ret.append(marginLeft);
      ret.append(",top:");
      ret.append(marginTop);
      ret.append(",right:");
      ret.append(marginRight);
      ret.append(",bottom:");
      ret.append(marginBottom);
      ret.append(", hdrY:");
      ret.append(hdrY);
      ret.append(",ftrY:");
      ret.append(ftrY);
      ret.append(",paper:");
      ret.append(paperWidth);
      ret.append("x");
      ret.append(paperHeight);
      ret.append(titlePage.getValue() ? " \\titlepg" : " ");
      // BREAK_COLUMN and any other value add nothing here.
      switch (pageBreak) {
         case ElementSection.BREAK_NONE:
            ret.append("BREAK_NONE ");
            break;
         case ElementSection.BREAK_PAGE:
            ret.append("BREAK_PAGE ");
            break;
         case ElementSection.BREAK_EVEN:
            ret.append("BREAK_EVEN ");
            break;
         case ElementSection.BREAK_ODD:
            ret.append("BREAK_ODD ");
            break;
      }
      for (int i = 0; i < headers.length; i++) {
         ret.append("\r\n         header[");
         ret.append(i);
         ret.append("]:");
         ret.append(headers[i]);
      }
      ret.append("}");
      return ret.toString();
   }


   /** Values for page break after section. */
   public static final int BREAK_NONE = 0;
   public static final int BREAK_PAGE = 1;
   public static final int BREAK_EVEN = 2;
   public static final int BREAK_ODD = 3;
   public static final int BREAK_COLUMN = 4;

   private DocumentSettings docHdr;
   /** In twips. */
   private IntProperty marginLeft, marginTop, marginRight, marginBottom;

   private IntProperty hdrY, ftrY;
   private BoolProperty landscape;
   private IntProperty paperWidth, paperHeight;
   private IntProperty printBinFirstPage, printBinPages;
   private IntProperty gutterWidth;
   private IntProperty pageStartNum;   // page number to start at
   private BoolProperty pageRestart;
   private BoolProperty titlePage, gutterRight, gutterParallel;

   private StringProperty filename, link2LayoutFilename;

   protected Border pageBrdrLeft, pageBrdrTop, pageBrdrRight, pageBrdrBottom;
   private int pageBreak;
   /** If a page break was output after this section. */
   private boolean pageBreakOutput;
   private int numPageBreaksOutput;
   private int numPages; // in this section

   /**
    * Each footer slot is its header slot plus 4; RIGHT/ODD and LEFT/EVEN are the same slots.
    */
   public static final int HEADER = 0;
   public static final int HEADER_FIRST = 1;
   public static final int HEADER_RIGHT = 2, HEADER_ODD = 2;
   public static final int HEADER_LEFT = 3, HEADER_EVEN = 3;
   public static final int FOOTER = 4;
   public static final int FOOTER_FIRST = 5;
   public static final int FOOTER_RIGHT = 6, FOOTER_ODD = 6;
   public static final int FOOTER_LEFT = 7, FOOTER_EVEN = 7;
   public static final int NUM_HEADERS = 8;
   private HeaderInfo[] headers;
   /** Column definitions; empty if none. */
   private ElementSection.ColumnProps[] columns;


   public static class ColumnProps implements Serializable {
      public ColumnProps(int width, int space) {
         this.width = width;
         this.space = space;
      }


      /** Column width stored in twips. */
      public int getWidth() {
         return width;
      }


      /** Column separation stored in twips. */
      public int getSpace() {
         return space;
      }


      public boolean equals(Object o) {
         if (this == o)
            return true;
         if (!(o instanceof ColumnProps))
            return false;

         final ColumnProps element = (ColumnProps) o;

         if (space != element.space)
            return false;
         if (width != element.width)
            return false;

         return true;
      }


      /**
       * Uses the same two fields as equals, so equal columns hash alike.
       */
      public int hashCode() {
         int result;
         result = width;
         result = 29 * result + space;
         return result;
      }


      private int width;
      private int space;
   }
}
