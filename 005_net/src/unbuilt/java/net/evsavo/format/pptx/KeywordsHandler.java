/*
 * Appends each text chunk to the document header's keywords, so text that arrives in pieces is
 * joined.
 */
package net.evsavo.format.pptx;

class KeywordsHandler extends OfficeMLHandler {

	@Override
	public void onText(PptxImporter reader, String namespace, String value) {
		reader.document.getHeader().setKeywords(reader.document.getHeader().getKeywords() + value);
	}

}
