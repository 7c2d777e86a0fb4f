/*
 * The keyword text follows any subject already in the header directly, with no separator added
 * between them.
 */
package net.evsavo.format.pptx;

/**
 * Appends each chunk of character data to the document subject, so split text accumulates.
 */
class DcKeywordsHandler extends ElementHandler {
    @Override
    public void characters(PptxParser parser, String qName, String text) {
        parser.document.getHeader().setSubject(parser.document.getHeader().getSubject() + text);
    }
}
