/*
 * Holds the PDF names for the DCTDecode filter and the Filter key.
 */
package pdf2;

public class DctFilter extends ImageObject {
	
	static final PdfName DCT_DECODE=new PdfName("DCTDecode"),
	FILTER_KEY=new PdfName("Filter");
	
}
