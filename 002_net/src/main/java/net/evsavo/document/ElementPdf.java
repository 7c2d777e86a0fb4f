/*
 * Wraps a PDF read from a stream. The constructor opens an iText reader on it, consolidates
 * destinations, and caches the page count and bookmarks. close() shuts the reader, then the
 * stream.
 */
package net.evsavo.document;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.evsavo.env.iText.iTextSystemWrapper;

/**
 * Element holding a PDF document read from a stream.
 */
public class ElementPdf
        extends net.evsavo.document.Element {


    private iTextSystemWrapper wrapper = new iTextSystemWrapper();
    private InputStream data;
    private iTextSystemWrapper.iTextPdfReader reader;
    private int numPages;
    List bookmarks;


    /**
     * The stream stays open after construction until close() is called.
     */
    public ElementPdf(InputStream data)
            throws IOException {
        this.data = data;
        reader = wrapper.openReader(this.data);
        reader.consolidateDestinations();
        numPages = reader.getPageCount();
        bookmarks = reader.getBookmarks();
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

    public void close()
            throws IOException {
        reader.close();
        data.close();
    }

    /**
     * Returns this same instance whatever copyContents is, so every copy shares one reader and
     * stream.
     */
    public net.evsavo.document.Element copy(boolean copyContents) {
        return this;
    }

    public int getTypeCode() {
        return 26;
    }

}
