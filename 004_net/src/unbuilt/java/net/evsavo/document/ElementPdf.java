/*
 * Holds a PDF read from a stream. The constructor loads it at once through the PdfSupport reader
 * wrapper and caches the page count and bookmarks, and close releases the reader and then the
 * stream.
 */
package net.evsavo.document;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ElementPdf extends Element {
	private PdfSupport.PdfReaderWrapper wrapper = new PdfSupport.PdfReaderWrapper();
	private InputStream data;
	private PdfSupport.PdfReaderWrapper.iTextPdfReader reader;

	private int numPages;

	List bookmarks;

	/**
	 * @param data InputStream to load from.
	 * @throws IOException
	 */
	public ElementPdf(InputStream data) throws IOException {
		this.data = data;

		reader = wrapper.createReader(this.data);
		// Loading must finish before the page count and bookmarks are read.
		reader.load();
		numPages = reader.getNumberOfPages();
		bookmarks = (List) reader.getBookmarks();
	}

	public PdfSupport.PdfReaderWrapper.iTextPdfReader getReader() {
		return reader;
	}

	public int getNumPages() {
		return numPages;
	}

	/**
	 * Get the List of PDF Bookmarks.
	 * @return The List of bookmarks.
	 */
	public List getBookmarks() {
		return bookmarks;
	}

	public void close() throws IOException {
		reader.close();
		data.close();
	}

	public Element copy(boolean keepRefId) {
		// Returns this same instance, so copies share one reader and stream.
		return this;
	}

	public int getTypeCode() {
		return 26;
	}
}
