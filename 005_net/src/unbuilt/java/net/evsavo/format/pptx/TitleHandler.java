/*
 * Appends each text chunk to the document header's title, joining split text in arrival order.
 */
package net.evsavo.format.pptx;

class TitleHandler extends OfficeMLHandler {

	@Override
	public void onText(PptxImporter reader, String namespace, String value) {
		reader.document.getHeader().setTitle(reader.document.getHeader().getTitle() + value);
	}

}
