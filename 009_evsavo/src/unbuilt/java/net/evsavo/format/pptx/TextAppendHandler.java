package net.evsavo.format.pptx;

/**
 * Appends the text to the title of the document header.
 *
 */
class TextAppendHandler extends ElementHandler {

	@Override
	public void handleText(PptxOutputBuilder2 builder, String data, String newText) {
		// Appends instead of replacing, so title text that arrives in several pieces is joined up.
		builder.document.getHeader().setTitle(builder.document.getHeader().getTitle() + newText);
	}

}
