package net.evsavo.document.element;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.evsavo.env.iText.iTextSystemWrapper;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ImportTag;

/**
 * An imported PDF element.
 */
public class ElementPdf extends Element implements ParagraphBoundary {
    /**
     * The stream of data for this PDF.
     */
    private InputStream data;

    private iTextSystemWrapper.iTextPdfReader reader;

    /*
     * The number of pages in the PDF.
     */
    private int numPages;

    /**
     * The bookmarks in the document if any.
     */
    private List bookmarks;

    /**
     * The import tag that started this import.
     */
    private BaseTag tag;

    /**
     * Marks this element as part of the previous paragraph.
     */
    private boolean inPrevPara;

    /**
     * Marks this element as part of the next paragraph.
     */
    private boolean inNextPara;

    public ElementPdf(ImportTag tag, InputStream data) throws IOException {
        this.tag = tag;
        this.data = data;
        // The reader is opened on the stream right away, so the page count and bookmarks are known
        // from construction on.
        reader = new iTextSystemWrapper().createReader(this.data);
        reader.open();
        numPages = reader.getNumberOfPages();
        bookmarks = reader.getBookmarks();
    }

    public ElementPdf(ElementPdf copy) {
        super(copy);
        // The stream and reader are shared with copy, so closing either element closes them for
        // both. inPrevPara and inNextPara are not copied and start false.
        this.data = copy.data;
        this.reader = copy.reader;
        this.numPages = copy.numPages;
        this.bookmarks = copy.bookmarks;
        this.tag = copy.tag;
    }

    public BaseTag getTag() {
        return tag;
    }

    public iTextSystemWrapper.iTextPdfReader getReader() {
        return reader;
    }

    public int getNumPages() {
        return numPages;
    }

    public List getBookmarks() {
        return bookmarks;
    }

    /**
     * Marks this element as part of the previous paragraph.
     */
    public boolean isInPrevPara() {
        return inPrevPara;
    }

    /**
     * Marks this element as part of the previous paragraph.
     */
    @Override
    public void setInPrevPara(boolean inPrevPara) {
        this.inPrevPara = inPrevPara;
    }

    /**
     * Marks this element as part of the next paragraph.
     */
    public boolean isInNextPara() {
        return inNextPara;
    }

    /**
     * Marks this element as part of the next paragraph.
     */
    @Override
    public void setInNextPara(boolean inNextPara) {
        this.inNextPara = inNextPara;
    }

    /**
     * Closes the reader and the data stream.
     * @throws IOException if error closing file.
     */
    public void close() throws IOException {
        // The reader is closed before the stream it reads from.
        reader.close();
        data.close();
    }

    @Override
    public ElementPdf duplicate(int bodyMode, int depth) {
        return new ElementPdf(this);
    }

    @Override
    public int getType() {
        return 26;
    }
}
