package net.evsavo.format.pptx;

/**
 * ContentHandler for PptxParser to handle the text of dc:subject in the core properties
 * @see PptxParser
 */
class DcSubjectHandler
extends ElementHandler
{

	/**
	 * Append the text to the document header's subject
	 *
	 * @param parser The PptxParser that is currently active for this document
	 * @param qName The namespace qualified name from the SAX stream
	 * @param text The characters/text in String form
	 */
    @Override
    public void characters(PptxParser parser, String qName, String text) {
    	// Each text chunk is appended to the existing header subject with no separator, so chunks
    	// from several elements run together.
    	parser.document.getHeader().setSubject(parser.document.getHeader().getSubject() + text);
    }
}
