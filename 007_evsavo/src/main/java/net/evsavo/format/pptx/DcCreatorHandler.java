/*
 * Builds the header author from the character data of its element, appending each chunk to the
 * author text held so far.
 */
package net.evsavo.format.pptx;

// class handles text that is the name of the presentation's author

class DcCreatorHandler extends ElementHandler {
    @Override
    public void characters(PptxParser parser, String qName, String text) {
        // Text is appended because one element's text can arrive in several characters calls.
        parser.document.getHeader().setAuthor(parser.document.getHeader().getAuthor() + text);

    }
}
