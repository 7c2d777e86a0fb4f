package net.evsavo.document.element;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.evsavo.format.pdf.output.document.PdfDocument;
import net.evsavo.format.pdf.output.document.PdfPages;
import net.evsavo.tags.BaseTag;

/**
 * This block element contains a PDF.
 */
public class ElementPdf extends Element implements IElementParaBreak {

    /**
     * Input stream for PDF.
     */
    private InputStream input;

    /**
     * The parsed PDF document.
     */
    private PdfDocument pdfDocument;

    /**
     * Count of pages in the PDF.
     */
    private int pageCount;


    /**
     * One page for each page in the PDF.
     */
    private List pages;

    /**
     * the tag which pulled this element into the document. NULL if has not been linked yet.
     **/
    private BaseTag tag;

    /**
     * True if this belongs to the previous paragraph.
     */
    private boolean paraBreakBefore;
    /**
     * True if this belongs to the next paragraph.
     */
    private boolean paraBreakAfter;

    /**
     * Constructor.
     */
    public ElementPdf(BaseTag tag, InputStream is) throws IOException {
        super();

        this.tag = tag;
        this.input = is;
        this.pdfDocument = new PdfDocument(input);
        pdfDocument.read();
        pageCount = pdfDocument.getPageCount();
        pages = PdfPages.createPages(pdfDocument);
    }

    /**
     * Constructor.
     * @param src Element to copy.
     */
    public ElementPdf(ElementPdf src) {
       super(src);

        this.input = src.input;
        this.pdfDocument = src.pdfDocument;
        this.pageCount = src.pageCount;
        this.pages = src.pages;
        this.tag = src.tag;
        this.paraBreakBefore = src.paraBreakBefore;
        this.paraBreakAfter = src.paraBreakAfter;
    }


    /**
     * Get the tag which included the PDF into the document.
     *
     * @return The tag.
     */
    public BaseTag getTag() {
        return this.tag;
    }

    public PdfDocument getPdfDocument() {
        return pdfDocument;
    }


    public int getPageCount() {
        return pageCount;
    }

    public List getPages() {
        return pages;
    }


    /**
     * True if this belongs to the previous paragraph.
     *
     * @return the flag.
     */
    @Override
    public boolean isInPrevPara() {
        return paraBreakBefore;
    }

    /**
     * True if this belongs to the previous paragraph.
     *
     * @param inPrevPara the flag.
     */
    @Override
    public void setInPrevPara(boolean inPrevPara) {
        paraBreakBefore = inPrevPara;
    }

    /**
     * True if this belongs to the next paragraph.
     */
    @Override
    public boolean isInNextPara() {
        return paraBreakAfter;
    }

    /**
     * True if this belongs to the next paragraph.
     *
     * @param inNextPara the flag.
     */
    @Override
    public void setInNextPara(boolean inNextPara) {
        paraBreakAfter = inNextPara;
    }

    public void close() throws IOException {
        pdfDocument.close();
        input.close();
    }


    /**
     * Get a copy of this element.
     *
     * @param copyProps true to copy all properties for this element, false just the core.
     * @param copyBody  true to copy all elements contained in this one.
     * @return A copy of this element.
     */
    public ElementPdf copy(int copyProps, int copyBody) {
        return new ElementPdf(this);
    }

    @Override
    public int getType() {
        return 26;
    }

    @Override
    public Element duplicate(int copyProps, int copyBody) {
        return copy(copyProps, copyBody);
    }

}
