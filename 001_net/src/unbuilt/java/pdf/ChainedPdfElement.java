/*
 * Extends PdfChunk with methods that call the inherited setter and return this, so the background,
 * size, spacing and position of a chunk can be set in one chained expression. wrap adapts an
 * existing chunk to this type.
 */
package pdf;

import font.PdfFont;

import element.PdfChunk;

import pdf2.PdfAnnotation;

import java.awt.Color;

public class ChainedPdfElement extends PdfChunk {
	private PdfAnnotation font = null;
	public ChainedPdfElement(String content, PdfFont pdfFont) {
		super(content, pdfFont);
	}

	public ChainedPdfElement withColorAndBox(Color bgColor, float bgLeft, float bgBottom, float bgRight, float bgTop) {
		super.setBackground(bgColor, bgLeft, bgBottom, bgRight, bgTop);
		return this;
	}

	public ChainedPdfElement withSize(float size) {
		super.setSize(size);
		return this;
	}

	/**
	 * Copy constructor used by wrap for chunks of the plain base type.
	 */
	public ChainedPdfElement(PdfChunk other) {
		super(other);
	}

	/**
	 * An instance already of this type is returned as is, not copied; any other object is copied,
	 * and one that is not a PdfChunk throws ClassCastException.
	 */
	public static ChainedPdfElement wrap(Object chunk) {
		if (chunk instanceof ChainedPdfElement)
			return (ChainedPdfElement) chunk;
			
		return new ChainedPdfElement((PdfChunk) chunk);
	}

	public ChainedPdfElement withSpacing(float spacing) {
		super.setSpacing(spacing);
		return this;
	}

	public ChainedPdfElement withPosition(float absX, float absY) {
		super.setPosition(absX, absY);
		return this;
	}

	/**
	 * The covariant return type keeps the rounded background setter chainable like the with
	 * methods.
	 */
	@Override
	public ChainedPdfElement setRoundedBackground(Color bgColor, float bgLeft, float bgBottom, float bgRight, float bgTop, int numCorners) {
		super.setRoundedBackground(bgColor, bgLeft, bgBottom, bgRight, bgTop, numCorners); 
		return this;
	}

	public void setFont(PdfAnnotation font) {
		this.font = font;
	}
}
