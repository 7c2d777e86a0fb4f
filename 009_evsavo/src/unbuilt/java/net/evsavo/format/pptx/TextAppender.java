/*
 * Appends each text chunk to the shape string of the document's last element.
 */
package net.evsavo.format.pptx;

class TextAppender extends ElementHandler {
    void handleText(PptxOutputBuilder2 b, String localName, String text) {
        b.document.getLast().setShape(b.document.getLast().getShape() + text);
    }
}
