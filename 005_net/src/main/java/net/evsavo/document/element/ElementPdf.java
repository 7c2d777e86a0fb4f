package net.evsavo.document.element;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.evsavo.env.iText.iTextSystemWrapper;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ImportTag;

/**
 * An imported PDF file element.
 */
public class ElementPdf extends Element implements ParagraphLinks {
    /**
     * The data to import from this PDF file.
     */
    private InputStream data;
    /**
     * The PdfReader used with this PDF (will be closed when closed).
     */
    private iTextSystemWrapper.iTextPdfReader reader;
    /**
     * The number of pages to import.
     */
    private int numPages;
    /**
     * The bookmarks declared in the PDF file.
     */
    private List bookmarks;
    /**
     * The import tag used to declare this.
     */
    private BaseTag tag;
    /** True if we are in ElementFixedPara.prevPara. */
    private boolean inPrevPara;
    /** True if we are in ElementFixedPara.nextPara. */
    private boolean inNextPara;


    /**
     * @param tag  the BaseTag that created this.
     * @param data the stream holding the PDF data.
     */
    public ElementPdf(ImportTag tag, InputStream data) throws IOException {
        // The page count and bookmarks are read once here and cached, so later getters never
        // consult the reader again. If opening or preparing throws, the IOException propagates and
        // this constructor does not close the stream.
        this.tag = tag;
        this.data = data;
        reader = new iTextSystemWrapper().openReader(this.data);
        reader.consolidateDestinations();
        numPages = reader.getPageCount();
        bookmarks = reader.getBookmarks();
    }

    /**
     * Creates a copy of this element. The stream, reader and bookmarks are shared by reference.
     *
     * @param copy the element to copy values from.
     */
    public ElementPdf(ElementPdf copy) {
        // Stream, reader and bookmarks are shared by reference with the source, so closing either
        // copy closes them for both. The prev/next paragraph flags are not copied and start false.
        super(copy);

        this.data = copy.data;
        this.reader = copy.reader;
        this.numPages = copy.numPages;
        this.bookmarks = copy.bookmarks;
        this.tag = copy.tag;
    }

    /**
     * Returns the tag used to declare this ElementImport.
     *
     * @return the ImportTag (or PdfTag) we came from
     */
    public BaseTag getTag() {
        return tag;
    }

    /**
     * Returns the PdfReader.
     *
     * @return the PdfReader.
     */
    public iTextSystemWrapper.iTextPdfReader getReader() {
        return reader;
    }

    /**
     * Gets the number of pages in the PDF declared.
     *
     * @return the number of pages in the PDF declared.
     */
    public int getNumPages() {
        return numPages;
    }

    /**
     * Gets the bookmarks defined in this PDF doc.
     *
     * @return the bookmarks defined in this PDF doc.
     */
    public List getBookmarks() {
        return bookmarks;
    }

    /** Returns true if we are in ElementFixedPara.prevPara. */
    public boolean isInPrevPara() {
        return inPrevPara;
    }

    /**
     * Sets if we are in ElementFixedPara.prevPara or not.
     * @param inPrevPara if we are in ElementFixedPara.prevPara or not.
     */
    @Override
    public void setInPrevPara(boolean inPrevPara) {
        this.inPrevPara = inPrevPara;
    }

    /** Returns true if we are in ElementFixedPara.nextPara. */
    public boolean isInNextPara() {
        return inNextPara;
    }

    /**
     * Sets if we are in ElementFixedPara.nextPara or not.
     * @param inNextPara if we are in ElementFixedPara.nextPara or not.
     */
    @Override
    public void setInNextPara(boolean inNextPara) {
        this.inNextPara = inNextPara;
    }

    /**
     * Close the reader and the stream.
     *
     * @throws IOException if cannot close anything.
     */
    public void close() throws IOException {
        // The reader is closed before the stream. If the reader's close throws, the stream is not
        // closed.
        reader.close();
        data.close();
    }


    /**
     * Returns a copy
     *
     * @param copyChildren ignored.
     * @return a copy
     */
    @Override
    public ElementPdf duplicate(int copyChildren, int ignoreType) {
        // Both arguments are ignored. The result shares the reader and stream with this element.
        return new ElementPdf(this);
    }


    /**
     * Returns this element.
     *
     * @return this element.
     */
    public Element dup(boolean copyChildren) {
        // don't duplicate the result - just return a reference.
        return this;
    }

    /**
     * Always returns PDF.
     *
     * @return 26
     */
    @Override
    public int getType() {
        return Element.TYPE_PDF;
    }
}
