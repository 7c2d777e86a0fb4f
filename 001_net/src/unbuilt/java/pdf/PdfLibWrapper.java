/*
 * Exposes static calls onto the shared PdfFontRegistry, plus an inner reader class that opens a
 * PDF from a stream and reports its page count. Font registration is global, so it affects every
 * user of the registry.
 */
package pdf;

import error.FilterException;

import font.PdfFontRegistry;

import pdf2.PdfReaderCore;
import pdf2.PathBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

public class PdfLibWrapper {

	public static void clearRegisteredFonts() {
		PdfFontRegistry.clear();
	}

	public static void registerFont(String font) {
		PdfFontRegistry.register(font);
	}

	public static Set getRegisteredFonts() { return PdfFontRegistry.getRegisteredFonts(); }

	public static boolean isFontRegistered(String font) {
		return PdfFontRegistry.contains(font);
	}

	/**
	 * A FilterException is printed and turns into a null result, while an IOException propagates,
	 * so callers must handle both.
	 */
	public PdfLibPdfReader openReader(InputStream is) throws IOException {
		try {
			return new PdfLibPdfReader(is);
		} catch (FilterException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Not static, so each reader is created through a PdfLibWrapper instance, as openReader does.
	 */
	public class PdfLibPdfReader {

		PdfReaderCore reader;
		PathBuilder document;

		/**
		 * The PathBuilder is built over the reader and shares it, so close below ends both.
		 */
		public PdfLibPdfReader(InputStream is) throws IOException, FilterException {
			this.reader = PdfReaderCore.open(is);
			this.document = new PathBuilder(reader);
		}

		public void reset() {
		}

		/**
		 * The count comes from the PathBuilder, not from the reader directly.
		 */
		public int getPageCount() {
			return this.document.getPageCount();
		}

		public List getOutlines() {
			return null;
		}

		public void close() throws IOException {
			this.reader.close();
		}
	}
}
