/*
 * Because each chunk is appended, this text follows any title already set, with no separator
 * between them.
 */
package net.evsavo.format.pptx;

/**
 * Appends each chunk of character data to the document title, so text split across callbacks
 * accumulates.
 */
class DcDescriptionHandler extends ElementHandler {
    @Override
    public void characters(PptxParser parser, String qName, String text) {
        parser.document.getHeader().setTitle(parser.document.getHeader().getTitle() + text);
    }
}
