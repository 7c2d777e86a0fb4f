package net.evsavo.format.pptx;

/**
 * Appends the text to the author of the document header.
 *
 */
class StringAppendHandler extends ElementHandler {

	@Override
	public void handleText(PptxOutputBuilder2 builder, String data, String newText) {
		// Appends instead of replacing, so author text that arrives in several pieces is joined
		// up.
		builder.document.getHeader().setAuthor(builder.document.getHeader().getAuthor() + newText);
	}


}
